package unnamed;

/** The image part of media selection options. */
public final class ImageSelection {
}
