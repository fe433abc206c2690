package com.telnevio.quizapp.model;

/**
 * One point of an adventure's journey: the world, the point's x and y as text, and the top row
 * of the background crop that shows it. Not stored.
 */
public class AdventureDTO {
    private long START_Y;
    private String adventure;
    private String xcoordinate;
    private String ycoordinate;

    public long getSTART_Y() {
        return START_Y;
    }

    public void setSTART_Y(long START_Y) {
        this.START_Y = START_Y;
    }

    public String getAdventure() {
        return adventure;
    }

    public void setAdventure(String adventure) {
        this.adventure = adventure;
    }

    public String getXcoordinate() {
        return xcoordinate;
    }

    public void setXcoordinate(String xcoordinate) {
        this.xcoordinate = xcoordinate;
    }

    public String getYcoordinate() {
        return ycoordinate;
    }

    public void setYcoordinate(String ycoordinate) {
        this.ycoordinate = ycoordinate;
    }
}
