/*
 * Sugar ORM record for an adventure where only the adventure text and adventureindex are
 * persisted, while the @Ignore fields hold the start position and coordinate data in memory only.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class Adventures extends SugarRecord {

    @Ignore
    public int START_Y;
    
    public String adventure;
    
    public long adventureindex;


    @Ignore
    public String ycoordinates;
    
    @Ignore
    public String xcoordinates;

    @Ignore
    public List<String> coordinates;

    public String getAdventure() {
        return adventure;
    }

    public void setAdventure(String adventure) {
        this.adventure = adventure;
    }

    public Adventures(String adventure, String adventureName) {
        
        this.adventure = adventure;
    }

    /**
     * Sugar ORM builds loaded rows through this empty constructor.
     */
    public Adventures() {
    }

    public long getAdventureindex() {
        return adventureindex;
    }

    public void setAdventureindex(long adventureindex) {
        this.adventureindex = adventureindex;
    }

    public String getYcoordinates() {
        return ycoordinates;
    }

    public void setYcoordinates(String ycoordinates) {
        this.ycoordinates = ycoordinates;
    }

    public String getXcoordinates() {
        return xcoordinates;
    }

    public void setXcoordinates(String xcoordinates) {
        this.xcoordinates = xcoordinates;
    }


    public int getSTART_Y() {
        return START_Y;
    }

    public void setSTART_Y(int START_Y) {
        this.START_Y = START_Y;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object.
     */
    public List<String> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<String> coordinates) {
        this.coordinates = coordinates;
    }


}
