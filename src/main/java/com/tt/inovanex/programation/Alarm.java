package com.tt.inovanex.programation;

import com.orm.SugarRecord;

/**
 * A daily reminder set on a program, kept so the schedule shows the set bell after a restart.
 */
public class Alarm extends SugarRecord {

    private int programing;
    private boolean active;

    public Alarm() {
    }

    public int getPrograming() {
        return programing;
    }

    public void setPrograming(int programing) {
        this.programing = programing;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
