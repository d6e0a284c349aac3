/*
 * Plain holder pairing a media Path with lat, lng and dateInMs values.
 */
package im.memori.hidely.data;

class SmallItem {
    Path path;
    double lat;
    double lng;
    long dateInMs;
}
