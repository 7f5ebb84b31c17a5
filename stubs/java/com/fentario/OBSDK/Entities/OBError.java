/* Stand-in for the recommendations SDK's OBError: a server error answer, {"response":{"status":{"id":<code>,"content":"<message>"}}}. */
package com.fentario.OBSDK.Entities;

public class OBError extends OBBaseEntity {

	public final Status status;

	public OBError(int id, String content) {
		this.status = new Status(id, content);
	}

	public static class Status {

		private final int id;
		private final String content;

		Status(int id, String content) {
			this.id = id;
			this.content = content;
		}

		public int getId() {
			return id;
		}

		public String getContent() {
			return content;
		}
	}
}
