/*
 * Value type wrapping one ImageSelection, with equals, hashCode and toString based on that field
 * alone.
 */
package unnamed;

public final class MediaSelectionOptions {
    public final ImageSelection imageSelection;

    public MediaSelectionOptions(ImageSelection imageSelection){
        this.imageSelection = imageSelection;
    }

    @Override
    public final boolean equals(Object obj) {
        // Null and objects of any other class are unequal, and this is checked before the identity
        // test.
        if ((obj == null) || !obj.getClass().equals(MediaSelectionOptions.class)) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            MediaSelectionOptions other = (MediaSelectionOptions) obj;
            return EngineUtils.objectsEqual(imageSelection, other.imageSelection);
        }
    }

    @Override
    public final int hashCode() {
        // The hash is the class hash times 31 plus the field's hash.
        int clsHash = MediaSelectionOptions.class.hashCode();
        int result = clsHash * 31;
        result += EngineUtils.hash(this.imageSelection);
        return result;
    }

    @Override
    public final String toString() {
        return "MediaSelectionOptions(imageSelectionOptions=" + this.imageSelection + ")";
    }
 }
