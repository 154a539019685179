package unnamed;

/**
 * The frame of the dialog box. Dialog builds one; GameWorld.drawFrame draws the frame images.
 */
final class DialogFrame {
}
