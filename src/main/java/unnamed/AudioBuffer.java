package unnamed;

/** One frame on its way to the AudioTrack and how much of it was written. */
public final class AudioBuffer {
    public final Object data;
    public int offset;

    public AudioBuffer(byte[] data) {
        this.data = data;
    }
}
