/*
 * Stores the schedule received with the configuration in the Sugar ORM table for Programation, and
 * finds the entry that covers today and the present time of day.
 */
package com.tt.inovanex.data;

import com.orm.SugarRecord;
import com.tt.inovanex.programation.Programation;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProgrammingRepository {
    static final String TAG = "ProgrammingRepository";
    public void updateProgrammings(List<Programation> programmings) {
        // Replaces rather than merges: every stored row is deleted before the new list is saved,
        // so an empty list leaves the table empty.
        SugarRecord.deleteAll(Programation.class);
        for (Programation programation : programmings) {
            programation.save();
        }
    }

    public ObservableSource<Programation> getCurrentProgram() throws Exception{
        int h, m;
        // Parsing only hours and minutes gives a Date on the epoch day in the default time zone,
        // so millisecond is the current time of day on that base; e.g. 14:05 is built as "14:5"
        // and parses to minute 5. Start and end must use the same base for the comparison to hold.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        m = Calendar.getInstance().get(Calendar.MINUTE);

        Date date = null;
        try {
            date = sdf.parse(h+":"+m);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long millisecond= date.getTime();

        List<Programation> programs = SugarRecord.listAll(Programation.class);

        for (int i = 0;i < programs.size();i++){
            Programation programation = programs.get(i);
            // Start is inclusive and end exclusive; the first matching row in listing order that
            // also runs today wins.
            if(programation.getStart() <= millisecond && programation.getEnd() > millisecond){
                if(isValidDay(programation)) {
                    return Observable.just(programation);
                }
            }
        }
        // Throws rather than returning an empty source when nothing matches.
        throw new Exception("No current programming");

    }

    private boolean isValidDay(Programation programation) {
        // Calendar numbers days from Sunday as 1 to Saturday as 7; each of these values picks one
        // day flag of the Programation, and any other value gives false.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if(Calendar.MONDAY == dayOfWeek){
            return programation.isLunes();
        }else if (Calendar.TUESDAY == dayOfWeek){
            return programation.isMartes();
        }else if (Calendar.WEDNESDAY == dayOfWeek){
            return programation.isMiercoles();
        }else if (Calendar.THURSDAY == dayOfWeek){
            return programation.isJueves();
        }else if (Calendar.FRIDAY == dayOfWeek){
            return programation.isViernes();
        }else if (Calendar.SATURDAY == dayOfWeek){
            return programation.isSabado();
        }else if (Calendar.SUNDAY == dayOfWeek){
            return programation.isDomingo();
        }
        return false;
    }


}
