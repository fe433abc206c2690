/*
 * Sugar ORM record holding one coordinate set: a numeric adventure value, an index, a start point,
 * and the x and y points as text. All six fields are public and persisted, and the accessors only
 * read or write them.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class Coordinates extends SugarRecord{

    public long adventure;
    public long coordinatesindex;
    public long startx;
    public long starty;
    /**
     * Points are stored as strings, so their format is whatever the writing code chooses, and
     * nothing here parses or checks them.
     */
    public String xpoints;
    public String ypoints;


    /**
     * Sugar ORM needs this to create objects when it loads rows.
     */
    public Coordinates(){

    }

    public Coordinates(long adventure, long coordinatesindex, long startx, long starty, String xpoints, String ypoints) {
        this.adventure = adventure;
        this.coordinatesindex = coordinatesindex;
        this.startx = startx;
        this.starty = starty;
        this.xpoints = xpoints;
        this.ypoints = ypoints;
    }

    public long getAdventure() {
        return adventure;
    }

    public void setAdventure(long adventure) {
        this.adventure = adventure;
    }

    public long getCoordinatesindex() {
        return coordinatesindex;
    }

    public void setCoordinatesindex(long coordinatesindex) {
        this.coordinatesindex = coordinatesindex;
    }

    public long getStartx() {
        return startx;
    }

    public void setStartx(long startx) {
        this.startx = startx;
    }

    public long getStarty() {
        return starty;
    }

    public void setStarty(long starty) {
        this.starty = starty;
    }

    public String getXpoints() {
        return xpoints;
    }

    public void setXpoints(String xpoints) {
        this.xpoints = xpoints;
    }

    public String getYpoints() {
        return ypoints;
    }

    public void setYpoints(String ypoints) {
        this.ypoints = ypoints;
    }


}
