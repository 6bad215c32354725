/*
 * Keeps a weekly schedule of time windows, one list per weekday, with each window stored as begin
 * and end minutes from midnight. addPeriod takes a day code and an HHMMHHMM string and merges the
 * new window with any overlapping or touching ones, keeping each list sorted by start. setPeriods
 * loads the JSON that toString writes. getAlert and inRange turn a timestamp into a weekday index
 * and scan the lists forward, and getCommand writes the lists back out as day=HHMMHHMM text.
 */
package by.pelroria.dark123us.vdfusedlocation;

import by.pelroria.dark123us.vdutils.VdDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VdPeriod {
    public class Range{
        int dtBegin=0;
        public int getDtBegin() {
            return dtBegin;
        }

        public int getDtEnd() {
            return dtEnd;
        }

        int dtEnd=0;
        Range(int begin, int end){
            dtBegin=begin;
            dtEnd=end;
        }
    };
    /**
     * Key names for each window object in the JSON that toString writes and setPeriods reads.
     */
    String BEGIN="BEGIN";
    String END="END";
    /**
     * Index 0 is day code "1" and index 6 is code "7" (see getDays); getAlert and inRange index it
     * with the zero-based weekday taken from VdDate.dayOfWeekPn1.
     */
    List<Range>[] dayRanges = new List[7];

    public VdPeriod() {
        for (int i=0; i<7; i++)
            dayRanges[i] = new ArrayList<Range>();
    }

    public List<Range>[] getDayRanges() {
        return dayRanges;
    }

    public VdPeriod addPeriod(String dayCode, String timeHH24) {
        int begin=0;
        int end=0;

        int[] days = getDays(dayCode);
        // This time string clears the selected days instead of adding a window.
        if (timeHH24.equals("00000000")){
            for (int day:days){
                dayRanges[day]=new ArrayList<>();
            }
        } else {
            // Parses HHMMHHMM into minutes: "08301700" gives begin 8*60+30 = 510 and end 17*60 =
            // 1020; a shorter or non-numeric string throws.
            begin = Integer.valueOf(timeHH24.substring(0, 2)) * 60 + Integer.valueOf(timeHH24.substring(2, 4));
            end = Integer.valueOf(timeHH24.substring(4, 6)) * 60 + Integer.valueOf(timeHH24.substring(6, 8));
            for (int day : days) {
                setRange(day, begin, end);
            }
        }
        return this;
    }

    /**
     * Writes an array of 7 arrays, one per day in index order, holding {"BEGIN":b,"END":e} objects
     * in list order.
     */
    public String toString() {
        JSONObject json;
        JSONArray ranges;
        JSONArray all = new JSONArray();
        for (int i=0; i<7; i++){
            ranges = new JSONArray();
            for (Range range: dayRanges[i]){
                json = new JSONObject();
                try {
                    json.put(BEGIN, range.getDtBegin());
                    json.put(END, range.getDtEnd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ranges.put(json);
            }
            all.put(ranges);
        }
        return all.toString();
    }
    public VdPeriod setPeriods(String periods){
        JSONObject json;
        JSONArray ranges;
        JSONArray all;
        try {
            all=new JSONArray(periods);
            // Input that is not a 7-element array is ignored and the current ranges are kept.
            // Windows are loaded as given, without the merge and sort that setRange applies; a
            // JSONException is printed, and the days already replaced stay replaced.
            if (all.length()==7){
                for (int i=0; i<7; i++){
                    dayRanges[i] = new ArrayList<Range>();
                    ranges=all.getJSONArray(i);
                    for (int k=0; k<ranges.length(); k++){
                        json = ranges.getJSONObject(k);
                        dayRanges[i].add(new Range(json.getInt(BEGIN), json.getInt(END)) );
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    /**
     * Returns true only for a day code that getDays accepts together with an 8-character time; the
     * characters are not checked to be digits.
     */
    public boolean isCommand(String command, String DateTimeStart){
        switch (command) {
            case "H": // выходные
            case "W": // будни
            case "0": // все
            case "1": // Пн
            case "2": // Вт
            case "3": // Ср
            case "4": // Чт
            case "5": // Пт
            case "6": // Сб
            case "7": // Вс
                if (DateTimeStart.length()==8)
                    return true;
        }
        return false;
    }
    /**
     * Returns the next range start on or after dtBegin, searching from the day of dtBegin through
     * the same weekday a week later. Returns -1 when no day has a range.
     */
    public long getAlert(long dtBegin){
        long result = -1;

        int dd = VdDate.dayOfWeekPn1(dtBegin)-1;
        for (int d=0; d<=7; d++){
            // Wraps the index once past the week's end. Starting on index 5, d=2 gives 7, so dd
            // becomes -2 and the index is 0; at d=7 the scan reaches the starting weekday again, a
            // week later.
            if (dd+d>6) dd-=7;
            long dtBeginDay=VdDate.addDays(dtBegin, d);
            int Y=VdDate.getYear(dtBeginDay);
            int M=VdDate.getMonth(dtBeginDay);
            int D=VdDate.getDay(dtBeginDay);
            // When the lists are built through setRange they are sorted by start, so the first
            // window that passes the check is the earliest.
            for (Range range:dayRanges[dd+d]) {
                int bh=range.getDtBegin()/60;
                int bm=range.getDtBegin()-(bh*60);

                dtBeginDay=VdDate.getDate(Y, M, D, bh, bm);
                // On the first day, windows that start before dtBegin are skipped even if they are
                // still open.
                if (d==0 && dtBeginDay<dtBegin) continue;
                return dtBeginDay;
            }
        }
        return result;
    }
    /**
     * Scans the start day and the next six, shifting dtBegin by d days each time, and returns the
     * end timestamp of the first window whose inclusive bounds contain that shifted time, or -1.
     */
    public long inRange(long dtBegin){
        long result = -1;

        int dd = VdDate.dayOfWeekPn1(dtBegin)-1;
        for (int d=0; d<7; d++){
            if (dd+d>6) dd-=7;
            long dtBeginDay=VdDate.addDays(dtBegin, d);
            int Y=VdDate.getYear(dtBeginDay);
            int M=VdDate.getMonth(dtBeginDay);
            int D=VdDate.getDay(dtBeginDay);
            for (Range range:dayRanges[dd+d]) {
                int bh=range.getDtBegin()/60;
                int eh=range.getDtEnd()/60;

                long DayB=VdDate.getDate(Y, M, D, bh, range.getDtBegin()-(bh*60));
                long DayE=VdDate.getDate(Y, M, D, eh, range.getDtEnd()-(eh*60));

                if (dtBeginDay>=DayB && dtBeginDay<=DayE)
                    return DayE;
            }
        }
        return result;
    }

    //установвить периоду начало-конец в период с индексом d
    void setRange(int d, int begin, int end){
        // Rejects a window that ends before it starts or starts after 24:00, and caps its end at
        // 1440 minutes (written as 2400 by getCommand).
        if (begin>end) return;
        if (begin>24*60) return;
        if (end>24*60) end=24*60;

        // Absorbed windows are collected and removed after the loop, because removing from the
        // list inside the for-each would throw ConcurrentModificationException.
        List<Range> delRanges=new ArrayList<>();

        // Every window that overlaps or touches the new one (bounds inclusive) is absorbed, and
        // begin and end widen as the loop goes, so later checks use the grown window. For example,
        // with existing [60,120] and [180,240] and a new [100,200], the first sets begin to 60,
        // the second sets end to 240, both are removed, and [60,240] is added.
        for (Range range:dayRanges[d]){
            // B<=rB<=E<=rE
            if ((begin<=range.dtBegin) && (end>=range.dtBegin) && (end<=range.dtEnd)){
                end=range.dtEnd;
                delRanges.add(range);
            } else
                // rB<=B<=rE<=E
                if ((begin>=range.dtBegin) && (begin<=range.dtEnd) && (end>=range.dtEnd)){
                    begin=range.dtBegin;
                    delRanges.add(range);
                } else
                    // B>=rB && E<=rE
                    if ((begin>=range.dtBegin) && (end<=range.dtEnd)){
                        begin=range.dtBegin;
                        end=range.dtEnd;
                        delRanges.add(range);
                    } else
                        // B<=rB && E>=rE
                        if ((begin<=range.dtBegin) && (end>=range.dtEnd)){
                            delRanges.add(range);
                            // можно ничего не делать
                        }
        }
        // удалить
        for (Range range: delRanges)
            dayRanges[d].remove(range);
        // добавить весь период
        dayRanges[d].add(new Range(begin, end));
        //отсортировать по возрастанию
        sortRange(d);
    }
    // сортировка поиском с обменом двух элиментов
    void sortRange(int n){
        // Swaps the current slot with any later window that starts earlier, so after pass i, slot
        // i holds the smallest start among the rest.
        int k;
        Range rMin, rK;
        for (int i=0; i<dayRanges[n].size(); i++){
            rMin=dayRanges[n].get(i); // берерм по очереди элементы с 0-го и т.д.
            k=i+1;
            for (int j=k; j<dayRanges[n].size(); j++){ // ищем среди элементов следующих после текущего, если найдем меньший пометим и затем заменим его с текущим
                rK=dayRanges[n].get(j);
                if (rMin.dtBegin>rK.dtBegin){
                    dayRanges[n].set(i, rK);
                    dayRanges[n].set(j, rMin);
                    rMin=rK;
                }
            }
        }
    }
    /**
     * Maps a day code to dayRanges indices: H gives 5 and 6, W gives 0 to 4, 0 gives all seven,
     * and 1 to 7 give one index each. Any other code gives an empty array, so addPeriod changes
     * nothing.
     */
    int[] getDays(String dayCode){
        int[] days = new int[]{};
        switch (dayCode){
            case "H":
                days = new int[]{5,6};
                break;
            case "W":
                days = new int[]{0, 1, 2, 3, 4};
                break;
            case "0":
                days = new int[]{0, 1, 2, 3, 4, 5, 6};
                break;
            case "1":
                days = new int[]{0};
                break;
            case "2":
                days = new int[]{1};
                break;
            case "3":
                days = new int[]{2};
                break;
            case "4":
                days = new int[]{3};
                break;
            case "5":
                days = new int[]{4};
                break;
            case "6":
                days = new int[]{5};
                break;
            case "7":
                days = new int[]{6};
                break;
        }
        return days;
    }

    /**
     * Writes each window as day-number=HHMMHHMM, with days numbered 1 to 7 in index order and
     * entries joined by '.', e.g. "1=08301700.3=09001200"; an empty schedule gives an empty
     * string.
     */
    public String getCommand() {
        int h;
        int m;
        StringBuilder sb = new StringBuilder();
        StringBuilder commands = new StringBuilder();
        String separator="";
        for (int day=0; day<7; day++) {
            for (int range=0; range<dayRanges[day].size(); range++){
                h = dayRanges[day].get(range).getDtBegin()/60;
                m = dayRanges[day].get(range).getDtBegin()-(h*60);
                sb.append(String.format("%02d%02d", h, m));

                h = dayRanges[day].get(range).getDtEnd()/60;
                m = dayRanges[day].get(range).getDtEnd()-(h*60);
                sb.append(String.format("%02d%02d", h, m));


                commands.append(String.format("%s%d=%s", separator, (day+1), sb.toString()));
                sb.setLength(0);
                separator=".";
            }
        }
        return commands.toString();
    }
}
