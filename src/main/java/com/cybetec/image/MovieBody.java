/*
 * Pairs a decoded animated image with the byte array or stream it came from and keeps that source
 * referenced until destroy, which closes a stream source and drops all references.
 */
package com.cybetec.image;

import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;

/**
 * A decoded animated picture (GIF) together with the source it was decoded from, which is kept
 * for as long as the movie is in use and let go of in destroy.
 */
public class MovieBody
{
	public Movie movie;
	private byte[] mBytes;
	private InputStream mStream;

	public MovieBody(Movie movie, byte[] bytes)
	{
		this.movie = movie;
		mBytes = bytes;
	}

	public MovieBody(Movie movie, InputStream stream)
	{
		this.movie = movie;
		mStream = stream;
	}

	/**
	 * Closes the source stream and drops the movie and its data; views already showing the movie
	 * keep their own reference to it.
	 */
	public synchronized void destroy()
	{
		// Only the stream constructor sets a stream; a byte array needs no closing and is just
		// dropped.
		if (mStream != null)
		{
			try
			{
				mStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// Set to null so a second destroy does not close the stream again.
			mStream = null;
		}
		mBytes = null;
		movie = null;
	}
}
