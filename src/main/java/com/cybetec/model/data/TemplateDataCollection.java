/*
 * Keeps an edition's items as an initial list plus an optional array of parts that can arrive in
 * any order, and finds sibling items (same parentId) before or after a given one. Ready data is
 * the initial list followed by each part from part 0 up to the first part not yet loaded; addData
 * and addPartData keep it in that shape, and clearParts cuts it back to the initial list. The
 * full-order finders walk a ring (init, part 0, ..., last part, init again) and return an empty
 * string when the next step lands on a part that is not loaded. getNextPartToLoad and
 * getPrevPartToLoad then give the slot to fetch.
 */
package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.LogSystem;

import java.util.ArrayList;
import java.util.List;

class TemplateDataCollection extends DataCollection {

    /**
     * Sentinel positions outside the 0-based part range; INIT_DATA being -1 lets getNextPart step
     * from the initial list to part 0 with a plain increment.
     */
    private static final int INIT_DATA = -1;
    private static final int LOAD_PART = -2;

    /**
     * Null until the part count is known; a null slot is a part not loaded yet.
     */
    private Part[] mParts;
    /**
     * -1 means no count came with a part, so getArticlesCount counts ready data instead.
     */
    private int mArticlesCount = -1;
    private List<Data> mInitData;
    private List<Data> mReadyData;

    TemplateDataCollection(EditionModel model) {
        super(model);
        mInitData = new ArrayList<Data>();
        // Ready data is a separate list with the same items, so later edits to it leave the
        // initial list alone.
        mReadyData = new ArrayList<Data>(mInitData);
    }

    TemplateDataCollection(EditionModel model, List<Data> data) {
        super(model);
        // The passed list itself is kept, not copied, so addData appends into the caller's list.
        mInitData = data;
        mReadyData = new ArrayList<Data>(mInitData);
    }

    @Override
    List<Data> getReadyData() {
        return mReadyData;
    }

    void addData(List<Data> data) {
        // While no parts exist, ready data holds just the initial items, so appending to both
        // keeps them in step.
        if (mParts == null) {
            mInitData.addAll(data);
            mReadyData.addAll(data);
        } else {
            // Keep the initial data at the head of the ready data
            mReadyData.removeAll(mInitData);
            mInitData.addAll(data);
            // Example: init [A], ready [A, P0]; adding [B] leaves ready [P0] and init [A, B], then
            // ready becomes [A, B, P0].
            mReadyData.addAll(0, mInitData);
        }
    }

    /**
     * Stores one part and extends ready data when the part closes the gap after part 0. Example
     * with partCount 3: part 1 arriving first is only stored; when part 0 then arrives, ready data
     * gains part 0, then part 1, and stops at empty slot 2.
     */
    void addPartData(List<Data> data, int part, int partCount, int articlesCount) {
        // Integer.MAX_VALUE as part means the collection consists of a single part
        // holding exactly the passed list 'data'
        if (part == Integer.MAX_VALUE) {
            // This branch replaces any existing parts array and leaves mArticlesCount unchanged.
            mParts = new Part[1];
            mParts[0] = new Part(data);
            mReadyData.addAll(data);
            return;
        }

        if (mParts == null) {
            // Parts count is not known yet
            if (partCount < 0) {
                // Nothing is stored, so the same part has to be offered again once a count comes
                // with it.
                return;
            }
            mParts = new Part[partCount];
        }
        // Only the first call that gets past the count check sets the article count; counts passed
        // later are ignored.
        if (mArticlesCount == -1) {
            mArticlesCount = articlesCount;
        }

        if (part < 0 || part >= mParts.length) {
            // Ignore situation when part is unreal
            return;
        }

        if (mParts[part] != null) {
            // Skip addition of data for part that has data yet
            return;
        }

        mParts[part] = new Part(data);

        // Check if to update ready data of the collection
        // A part after a gap is stored but kept out of ready data until the gap is filled.
        for (int i = 0; i < part; i++) {
            if (mParts[i] == null) {
                return;
            }
        }
        mReadyData.addAll(data);
        // Parts that arrived earlier but waited behind this gap are appended in order, up to the
        // next missing one.
        for (int i = part + 1; i < mParts.length; i++) {
            if (mParts[i] == null) {
                break;
            }
            mReadyData.addAll(mParts[i].data);
        }
    }

    /**
     * Removes each loaded part's items from the model, forgets the part count and resets ready
     * data to the initial items, so a later addPartData builds a new parts array.
     */
    void clearParts() {
        if (mParts != null) {
            for (int i = 0; i < mParts.length; i++) {
                if (mParts[i] != null) {
                    mParts[i].removeData();
                }
            }
            mParts = null;
        }
        mReadyData.clear();
        mReadyData.addAll(mInitData);
    }

    @Override
    int getArticlesCount() {
        if (mArticlesCount != -1) {
            return mArticlesCount;
        }
        // Without a given count, top-level entries (null parentId) in ready data are counted; for
        // example, two articles that each have one child give 2.
        int result = 0;
        for (Data data : mReadyData) {
            if (data.parentId == null) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns 0 while the part count is unknown, so the first request fetches part 0; otherwise it
     * returns the lowest empty slot, or -1 when every slot is filled.
     */
    int getNextPartToLoad() {
        if (mParts == null) {
            return 0;
        }
        for (int i = 0; i < mParts.length; i++) {
            if (mParts[i] == null) {
                return i;
            }
        }
        // Means that all parts are loaded
        return -1;
    }

    /**
     * Like getNextPartToLoad, but it returns the highest empty slot.
     */
    int getPrevPartToLoad() {
        if (mParts == null) {
            return 0;
        }
        for (int i = mParts.length - 1; i >= 0; i--) {
            if (mParts[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a ring position to its list; returns null for LOAD_PART or for any slot without a
     * loaded part.
     */
    private List<Data> getSourceByPart(int part) {
        List<Data> result = null;
        if (part == INIT_DATA) {
            result = mInitData;
        } else if (mParts != null && part >= 0 && part < mParts.length && mParts[part] != null) {
            result = mParts[part].data;
        }
        return result;
    }

    /**
     * Steps one position back in the ring; from part 0 it goes to init, and from init it wraps to
     * the last part. LOAD_PART means the target part is not loaded or the part count is unknown.
     */
    private int getPrevPart(int part) {
        if (mParts == null) {
            return LOAD_PART;
        }
        if (part == 0
            || mParts.length == 0
        ) {
            return INIT_DATA;
        }

        part = (part == INIT_DATA ? mParts.length - 1 : part - 1);

        if (mParts[part] == null) {
            return LOAD_PART;
        }
        return part;
    }

    /**
     * Steps one position forward; init goes to part 0 via -1 + 1, the last part wraps to init, and
     * an unloaded target or an unknown count gives LOAD_PART.
     */
    private int getNextPart(int part) {
        if (mParts == null)  {
            return LOAD_PART;
        }
        if (mParts.length == 0 || part == mParts.length - 1) {
            return INIT_DATA;
        }

        if (mParts[++part] == null) {
            return LOAD_PART;
        }

        return part;
    }

    /**
     * Returns the id of the nearest earlier item with the same parentId, null when there is none,
     * or an empty string when the walk reaches a part that must be loaded first.
     */
    @Override
    String findPrevArticle(String id, boolean loop) {
        String result = null;
        Data current = model.getData(id);

        if (current == null) {
            return null;
        }

        // The initial list is searched first; otherwise the loaded parts are scanned in order.
        int part = INIT_DATA;
        int index = mInitData.indexOf(current);
        if (index == -1 && mParts != null) {
            for (int i = 0; i < mParts.length; i++) {
                if (mParts[i] == null) {
                    continue;
                }
                index = mParts[i].data.indexOf(current);
                if (index != -1) {
                    part = i;
                    break;
                }
            }
        }
        if (index == -1) {
            return null;
        }

        List<Data> data = getSourceByPart(part);
        int startIndex = index - 1;

        // Walks back part by part, wrapping at the ends when loop is set, until a sibling with the
        // same parent is found.
        while (true) {
            for (int i = startIndex; i >= 0; i--) {
                Data d = data.get(i);
                if (TextUtils.equals(current.parentId, d.parentId)) {
                    result = d.id;
                    break;
                }
            }

            if (result != null) {
                // With loop the walk can come round to the current item itself, which counts as no
                // sibling.
                if (TextUtils.equals(id, result)) {
                    result = null;
                }
                return result;
            }

            // Means that we should search
            // for prev part if exists
            if (part == INIT_DATA && !loop) {
                return null;
            }
            part = getPrevPart(part);
            if (part == LOAD_PART) {
                LogSystem.d("Need to load prev part");
                return "";
            }

            data = getSourceByPart(part);
            startIndex = data.size() - 1;
        }
    }

    /**
     * Searches ready data only, so it never asks for a part to be loaded and never returns an
     * empty string.
     */
    @Override
    String findPrevReadyArticle(String id, boolean loop) {
        String result = null;
        Data current = model.getData(id);

        if (current == null) {
            return null;
        }

        int index = mReadyData.indexOf(current);
        if (index == -1) {
            return null;
        }

        for (int i = index - 1; i >= 0; i--) {
            Data d = mReadyData.get(i);
            if (TextUtils.equals(current.parentId, d.parentId)) {
                result = d.id;
                break;
            }
        }

        if (result == null && loop) {
            int last = mReadyData.size() - 1;
            // With loop the scan wraps from the last item down to index itself.
            for (int i = last; i > (index - 1); i--) {
                Data d = mReadyData.get(i);
                if (TextUtils.equals(current.parentId, d.parentId)) {
                    result = d.id;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Walks forward like findPrevArticle walks back; stepping from init while the part count is
     * unknown gives an empty string, which fits getNextPartToLoad returning 0.
     */
    @Override
    String findNextArticle(String id, boolean loop) {
        String result = null;
        Data current = model.getData(id);

        if (current == null) {
            return null;
        }

        int part = INIT_DATA;
        int index = mInitData.indexOf(current);
        if (index == -1 && mParts != null) {
            for (int i = 0; i < mParts.length; i++) {
                if (mParts[i] == null) {
                    continue;
                }
                index = mParts[i].data.indexOf(current);
                if (index != -1) {
                    part = i;
                    break;
                }
            }
        }
        if (index == -1) {
            return null;
        }

        List<Data> data = getSourceByPart(part);
        int startIndex = index + 1;

        while (true) {
            for (int i = startIndex, len = data.size(); i < len; i++) {
                Data d = data.get(i);
                if (TextUtils.equals(current.parentId, d.parentId)) {
                    result = d.id;
                    break;
                }
            }

            if (result != null) {
                if (TextUtils.equals(id, result)) {
                    result = null;
                }
                return result;
            }

            // Means that we should search
            // for next part if exists
            part = getNextPart(part);
            // Checked after stepping because getNextPart returns INIT_DATA when it wraps past the
            // last part.
            if (part == INIT_DATA && !loop) {
                return null;
            }
            if (part == LOAD_PART) {
                LogSystem.d("Need to load next part");
                return "";
            }

            data = getSourceByPart(part);
            startIndex = 0;
        }
    }

    @Override
    String findNextReadyArticle(String id, boolean loop) {
        String result = null;
        Data current = model.getData(id);

        if (current == null) {
            return null;
        }

        int index = mReadyData.indexOf(current);
        if (index == -1) {
            return null;
        }

        for (int i = index + 1, len = mReadyData.size(); i < len; i++) {
            Data d = mReadyData.get(i);
            if (TextUtils.equals(current.parentId, d.parentId)) {
                result = d.id;
                break;
            }
        }

        if (result == null && loop) {
            // The wrapped scan runs from the first item up to index itself.
            for (int i = 0; i < index + 1; i++) {
                Data d = mReadyData.get(i);
                if (TextUtils.equals(current.parentId, d.parentId)) {
                    result = d.id;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Inner class, so removeData can reach the enclosing collection's model.
     */
    private class Part {
        List<Data> data;

        Part(List<Data> data) {
            this.data = data;
        }

        /**
         * Removes each of this part's items from the model; a null list is skipped.
         */
        void removeData() {
            if (this.data != null) {
                for (Data d : data) {
                    model.removeData(d);
                }
            }
        }
    }
}
