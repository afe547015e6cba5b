/*
 * Plain holder pairing an image id with a description string.
 */
package app.model;

public class ImageInfo {

    public int imageId;
    public String description;

    @Override
    public String toString(){
        return "imageId:" + imageId + ", Description: " + description;
    }
}
