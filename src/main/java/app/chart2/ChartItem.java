/*
 * Plain data holder for one chart list row; toString joins imageId, description and location into
 * one line.
 */
package app.chart2;

public class ChartItem {
    public int imageId;
    public String description;
    public String location;
    public ChartItem(){
    }
    @Override public String toString(){ return "imageId:" + imageId + ", Description: " + description + " location: " + location;}
}
