// Stand-in for the what3words SDK's W3wPosition.
package com.what3words.apiinstance;

public class W3wPosition {

    public String threeWordAddr;
}
