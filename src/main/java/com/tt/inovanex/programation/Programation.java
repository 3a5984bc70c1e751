package com.tt.inovanex.programation;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One program of the radio's schedule, stored by Sugar. Start and end are times of day parsed
 * from "HH:mm", so they are milliseconds on the epoch day in the default time zone, the base that
 * ProgrammingRepository compares them on. The day flags are the columns lunes to domingo.
 */
public class Programation extends SugarRecord implements Serializable {

    private int mId;
    private String name;
    private String locutor;
    private String image;
    private boolean showImage;
    private long startTime;
    private long endTime;
    private boolean lunes, martes, miercoles, jueves, viernes, sabado, domingo;

    public Programation() {
    }

    public Programation(JSONObject json) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        mId = json.getInt("id");
        name = json.getString("name");
        locutor = json.getString("locutor");
        image = json.getString("image");
        showImage = json.getInt("show_image") == 1;
        startTime = format.parse(json.getString("start")).getTime();
        endTime = format.parse(json.getString("end")).getTime();
        lunes = json.getInt("lunes") == 1;
        martes = json.getInt("martes") == 1;
        miercoles = json.getInt("miercoles") == 1;
        jueves = json.getInt("jueves") == 1;
        viernes = json.getInt("viernes") == 1;
        sabado = json.getInt("sabado") == 1;
        domingo = json.getInt("domingo") == 1;
    }

    public int getmId() {
        return mId;
    }

    public String getName() {
        return name;
    }

    public String getLocutor() {
        return locutor;
    }

    public String getImage() {
        return image;
    }

    public boolean showImage() {
        return showImage;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public boolean isLunes() {
        return lunes;
    }

    public boolean isMartes() {
        return martes;
    }

    public boolean isMiercoles() {
        return miercoles;
    }

    public boolean isJueves() {
        return jueves;
    }

    public boolean isViernes() {
        return viernes;
    }

    public boolean isSabado() {
        return sabado;
    }

    public boolean isDomingo() {
        return domingo;
    }
}
