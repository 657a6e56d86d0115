/*
 * Reads and writes length-prefixed, tagged sections in an Android Parcel, within the offsets start
 * to end. Each section starts with two ints, its byte length and then its tag. seek hops from
 * section to section using those lengths. beginSection writes a zero length, and the next
 * beginSection call overwrites it with the real size. copy makes a nested writer that starts at
 * the parcel's current position and indents two spaces deeper.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import text.IndentHelper;
import collection.IntPair;

public final class ParcelWriter extends ParcelBase {

    public final Parcel parcel;
    public final int start;
    public final int end;
    public final String indent;
    /**
     * Maps each tag to the parcel offset of its length placeholder, so the length can be
     * back-filled later.
     */
    public final SparseIntArray offsets = new SparseIntArray();

    public int position;
    /**
     * Both tags start at -1, meaning no section has been begun or read yet.
     */
    public int currentTag = -1;
    public int readTag = -1;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new IntPair(0, 0), new IntPair(0, 0), new IntPair(0, 0));
    }

    public ParcelWriter(
                Parcel parcel,
                int start,
                int end,
                String indent,
                IntPair formatVersion,
                IntPair bucketManagerVersion,
                IntPair realchartVersion) {
        super(formatVersion, bucketManagerVersion, realchartVersion);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    @Override
    public ParcelWriter copy() {
        int itemStart = parcel.dataPosition();
        // If this writer has not moved from start, the child keeps this writer's end; otherwise
        // the child stops at the current position.
        int limit = position == start ? end : position;
        return new ParcelWriter(parcel, itemStart, limit, IndentHelper.concat(new StringBuilder(), indent, "  "),
                formatVersion, bucketManagerVersion, realchartVersion);
    }

    // Tags are compared as strings; the search stops once the current tag sorts after the wanted one.
    @Override
    public boolean seek(int tag) {
        int currentPosition;
        while ((currentPosition = position) < end) {
            if (readTag == tag) {
                return true;
            } else if (String.valueOf(readTag).compareTo(String.valueOf(tag)) > 0) {
                return false;
            } else {
                // The length read here spans from the section's length int to the next section's
                // start, as beginSection measures it, so adding it to position lands on the next
                // header.
                parcel.setDataPosition(currentPosition);
                int length = parcel.readInt();
                readTag = parcel.readInt();
                position += length;
            }
        }
        // Running into end still reports whether the last section read has the wanted tag.
        return readTag == tag;
    }

    // Back-fills the length of the previous section, then writes a placeholder length and the new tag.
    @Override
    public void beginSection(int tag) {
        // With no open section there is nothing to back-fill.
        if (currentTag >= 0) {
            int p = offsets.get(currentTag);
            int q = parcel.dataPosition();
            parcel.setDataPosition(p);
            // Example: the open section's header is at 100 and the new section begins at 140, so
            // 40 is written at 100 and writing resumes at 140.
            parcel.writeInt(q - p);
            parcel.setDataPosition(q);
        }
        currentTag = tag;
        offsets.put(tag, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(tag);
    }
}
