/*
 * Longitude and latitude as boxed Doubles, so either may be null.
 */
package com.jaltetra.app.network.location;

import java.io.Serializable;

public class Coordinate  implements Serializable {
    public Double lng;
    public Double lat;
}
