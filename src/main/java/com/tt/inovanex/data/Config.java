package com.tt.inovanex.data;

import com.tt.inovanex.programation.Programation;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio's configuration, as ConfigRepository reads it from the server or from the cache.
 */
public class Config {
    public int radio_id;
    public String name;
    public String streamUrl;
    public String twitter;
    public String facebook;
    public String google_plus;
    public String instagram;
    public String web;
    public boolean show_prog;
    public boolean fixed_color;
    public boolean showMeta;
    public boolean showImg;
    public List<Programation> programmings = new ArrayList<>();
}
