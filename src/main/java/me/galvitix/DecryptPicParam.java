/*
 * Plain holder for three JPEG byte arrays passed together as one parameter.
 */
package me.galvitix;

public class DecryptPicParam {
    public byte[] originalJpeg;
    public byte[] previewJpeg;
    public byte[] fakeJpeg;
}
