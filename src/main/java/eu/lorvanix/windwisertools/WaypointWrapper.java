/*
 * Builds one row of the waypoint screen: a name field plus latitude and longitude fields inflated
 * from a layout, backed by the name, lat and lon values that the activity saves, loads and
 * transfers. As the user types, input filters reshape each keystroke into the current unit's
 * notation. When a coordinate field loses focus, validate parses its text into signed degrees and
 * format writes the value back in its standard form. The unit is set from outside through
 * updateUnit and must be set before any coordinate typing or formatting, because the filter,
 * validate and format all switch on it. export turns the row into one colon-separated text line.
 */
package eu.lorvanix.windwisertools;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

class WaypointWrapper {
    /**
     * Characters the name filter keeps unchanged besides letters: digits, '!', '?', '-' and space.
     * Any character that is not listed here and not handled by an earlier branch is dropped.
     */
    private static final char[] NAME_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!','?','-',' '};
    private static final int NAME_CHARS_LEN = NAME_CHARS.length;
    /**
     * Maximum name length, enforced by the name filter from the room left in the field.
     */
    private static final int NAME_LEN = 7;
    /**
     * Shared by all rows and must be assigned before the first constructor call, because the
     * constructor inflates with it; the activity does this in onCreate.
     */
    static LayoutInflater layoutInflater;
    public String name;
    public int id;
    /**
     * True for waypoint rows and false for race line rows; it selects the label, whether the name
     * is shown, and the export format.
     */
    boolean name_editable;
    /**
     * Signed decimal degrees; a leading S or W typed into a coordinate field becomes the minus
     * sign.
     */
    double lat = 0.0;
    double lon = 0.0;
    private View myView;
    private TextView txt_name;
    private TextView txt_lat;
    private TextView txt_lon;
    private WaypointsActivity activity;
    private unit_t unit;

    WaypointWrapper( int id, boolean name_editable, WaypointsActivity activity) {
        this.id = id;
        this.activity = activity;
        this.name_editable = name_editable;

        // Inflated without a parent; the activity adds the view to its container after
        // construction.
        myView = layoutInflater.inflate(R.layout.layout_wayp, null);

        txt_name = (TextView) myView.findViewById(R.id.txt_wayp_name);
        txt_lat = (TextView) myView.findViewById(R.id.txt_wayp_lat);
        txt_lon = (TextView) myView.findViewById(R.id.txt_wayp_lon);

        TextView txt_id = (TextView) myView.findViewById(R.id.tag_wayp_id);

        // Race line rows hide the name field with INVISIBLE rather than GONE, so it still takes up
        // layout space.
        if (!name_editable) {
            txt_id.setText(this.activity.getString(R.string.raceline) + " " + this.id + ":");
            txt_name.setVisibility(View.INVISIBLE);
        }
        else {
            txt_id.setText(this.activity.getString(R.string.waypoint) + " " + this.id + ":");
        }

        // Advanced input filters
        txt_name.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion, and returning null accepts it unchanged.
                if(source.length()==0) return null;

                String checkMe = source.subSequence(start, end).toString();
                StringBuilder builder = new StringBuilder();

                // add is the room left after this edit: NAME_LEN minus the current length plus the
                // length being replaced. For example, a field holding "ABCDE" with nothing
                // selected allows 7 - 5 + 0 = 2 more characters, so pasting "xyz" yields "XY".
                int add = 0;
                add -= dest.length();
                add += dend - dstart;
                add = NAME_LEN + add;

                for(int i = 0; i < checkMe.length() && add - builder.length() > 0; i++) {
                    int c = checkMe.charAt(i);

                    // Lowercase letters are uppercased, and ',' and '.' become '-'.
                    if('A' <= c && c <= 'Z') {
                        builder.append((char)c);
                    }
                    else if('a' <= c && c <= 'z') {
                        c = c - 'a';
                        c += 'A';
                        builder.append((char)c);
                    }
                    else if(c == ',' || c == '.' || c == '-') {
                        builder.append('-');
                    }
                    else {
                        for(int j = 0; j < NAME_CHARS_LEN; j++) {
                            if (c == NAME_CHARS[j]) {
                                builder.append((char) c);
                                break;
                            }
                        }
                    }
                }

                // The returned text replaces the whole source range, so a shorter result silently
                // drops the rejected characters.
                return builder;
            }
        } });

        // One filter array is shared by the latitude and longitude fields. It reads unit on every
        // keystroke, so switching units changes the accepted notation without reinstalling the
        // filter.
        InputFilter[] f = { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if(source.length()==0) return null;

                // Comma is treated as a decimal point. pre is the text before the insertion point,
                // and (pre + builder) below is that text plus the characters accepted so far; text
                // after the cursor is never considered.
                String checkMe = source.subSequence(start, end).toString().replace(",", ".");
                String pre = dest.subSequence(0, dstart).toString();
                StringBuilder builder = new StringBuilder();

                for(int i = 0; i < checkMe.length(); i++) {
                    char c = checkMe.charAt(i);

                    // A '-', 'S' or 'W' at the very start becomes the minus sign. Anywhere else
                    // these characters match no unit branch and are dropped.
                    if((c == '-' || c == 'S' || c == 'W') && (pre + builder).isEmpty()) {
                        builder.append('-');
                    }
                    else {
                        // two integer degree digits have been entered
                        boolean deg_complete = (pre + builder).startsWith("-") ? (pre + builder).length() == 3 : (pre + builder).length() == 2;

                        switch(unit) {
                            case DECIMAL:
                                if(c == '.' && !(pre + builder).contains(".")) {
                                    // A separator typed first gets a leading zero, so "." becomes
                                    // "0." and "-." becomes "-0.".
                                    if((pre+builder).isEmpty() || (pre+builder).equals("-")) {
                                        builder.append("0.");
                                    }
                                    else {
                                        builder.append('.');
                                    }
                                }
                                else if('0' <= c && c <= '9') {
                                    if((pre + builder).contains(".")) {
                                        // in_dec includes the '.' itself, so len 5 means four
                                        // decimals are already present; the fifth is accepted and
                                        // closed with '°', after which further digits are
                                        // rejected. For example, "12.3456" plus '7' gives
                                        // "12.34567°".
                                        String in_dec = (pre + builder).substring((pre + builder).indexOf('.'));
                                        int len = in_dec.length();

                                        if(len <= 5) {
                                            builder.append(c);

                                            if(len == 5)
                                                builder.append("°");
                                        }
                                    }
                                    else {
                                        builder.append(c);
                                        // deg_complete was computed before this digit was
                                        // appended, so the separator follows the third degree
                                        // digit: "12" plus '3' becomes "123.".
                                        if(deg_complete)
                                            builder.append(".");
                                    }
                                }

                                break;
                            case DM:
                                // Before any degree sign, '°' or '.' closes the degrees. A '.'
                                // typed after the degree sign starts decimal minutes instead,
                                // through the next branch.
                                if((c == '°' || c == '.') && !(pre + builder).contains("°")) {
                                    if((pre+builder).isEmpty() || (pre+builder).equals("-")) {
                                        builder.append("0°");
                                    }
                                    else {
                                        builder.append('°');
                                    }
                                }
                                else if(c == '.' && !(pre + builder).contains(".") && (pre + builder).contains("°")) {
                                    // If no minute digit has been typed yet, a zero is inserted,
                                    // so "12°" plus '.' gives "12°0.".
                                    if((pre + builder).endsWith("°")) {
                                        builder.append("0.");
                                    }
                                    else {
                                        builder.append('.');
                                    }
                                }
                                else if('0' <= c && c <= '9') {
                                    if ((pre + builder).contains(".")) {
                                        // Three decimal-minute digits are allowed, matching
                                        // format's %.3f. For example, "12°34.12" plus '5' gives
                                        // "12°34.125'".
                                        String in_dec = (pre + builder).substring((pre + builder).indexOf('.'));
                                        int len = in_dec.length();

                                        if (len <= 3) {
                                            builder.append(c);

                                            if(len == 3)
                                                builder.append("'");
                                        }
                                    } else if ((pre + builder).contains("°")) {
                                        // The substring starts at '°', so len 2 means one minute
                                        // digit is present; the second digit is followed by '.',
                                        // so "12°3" plus '4' gives "12°34.".
                                        String in_dec = (pre + builder).substring((pre + builder).indexOf('°'));
                                        int len = in_dec.length();

                                        if (len <= 2) {
                                            builder.append(c);

                                            if(len == 2)
                                                builder.append(".");
                                        }
                                    } else {
                                        builder.append(c);
                                        if(deg_complete)
                                            builder.append("°");
                                    }
                                }

                                break;
                            case DMS:
                                // Degrees close as in DM; minutes close on '\'' or '.', and
                                // seconds close automatically after two digits.
                                if((c == '°' || c == '.') && !(pre + builder).contains("°")) {
                                    if((pre+builder).isEmpty() || (pre+builder).equals("-")) {
                                        builder.append("0°");
                                    }
                                    else {
                                        builder.append('°');
                                    }
                                }
                                else if((c == '\'' || c == '.') && !(pre + builder).contains("'") && (pre + builder).contains("°")) {
                                    // "12°" plus '\'' gives "12°0'", so validate still finds a
                                    // minutes number.
                                    if((pre+builder).endsWith("°")) {
                                        builder.append("0'");
                                    }
                                    else {
                                        builder.append('\'');
                                    }
                                }
                                else if('0' <= c && c <= '9') {
                                    if ((pre + builder).contains("'")) {
                                        // The substring starts at '\'', so after one seconds digit
                                        // the second is appended with '"'. For example, "12°34'5"
                                        // plus '6' gives "12°34'56\"".
                                        String in_dec = (pre + builder).substring((pre + builder).indexOf('\''));
                                        int len = in_dec.length();

                                        if (len <= 2) {
                                            builder.append(c);

                                            if(len == 2)
                                                builder.append('\"');
                                        }

                                    } else if ((pre + builder).contains("°")) {
                                        // "12°3" plus '4' gives "12°34'", moving input on to
                                        // seconds.
                                        String in_dec = (pre + builder).substring((pre + builder).indexOf("°"));
                                        int len = in_dec.length();

                                        if (len <= 2) {
                                            builder.append(c);

                                            if(len == 2)
                                                builder.append("\'");
                                        }

                                    } else {
                                        builder.append(c);
                                        if(deg_complete)
                                            builder.append("°");
                                    }
                                }
                                break;
                        }
                    }
                }
                // Characters matched by no branch are dropped, including letters, repeated
                // separators and digits beyond the limits.
                return builder;
            }
        } };

        txt_lat.setFilters(f);
        txt_lon.setFilters(f);

        // name is only copied from the field when the field loses focus, so the activity calls
        // clearFocus before jobs so that edits still in a focused field reach name.
        txt_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    name = txt_name.getText().toString();
                }
            }
        });

        txt_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the text is parsed, stored and rewritten in standard form, so
                // partial input such as "12°" becomes a full value.
                if (!hasFocus) {
                    String str = txt_lat.getText().toString();
                    double val = validate(str);
                    lat = val;
                    txt_lat.setText(format(val));
                }
            }
        });

        txt_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String str = txt_lon.getText().toString();
                    double val = validate(str);
                    lon = val;
                    txt_lon.setText(format(val));
                }
            }
        });
    }

    View getView() {
        return myView;
    }

    /**
     * The activity uses this to lock the row during device transfers.
     */
    void setEnabled(boolean set) {
        txt_name.setEnabled(set);
        txt_lat.setEnabled(set);
        txt_lon.setEnabled(set);
    }

    /**
     * Changes only the stored unit and the hints; the caller refreshes the text through updateGui.
     */
    void updateUnit(unit_t unit) {
        this.unit = unit;

        switch(this.unit) {
            case DECIMAL:
                txt_lat.setHint(activity.getString(R.string.unit_decimal_hint));
                txt_lon.setHint(activity.getString(R.string.unit_decimal_hint));
                break;
            case DM:
                txt_lat.setHint(activity.getString(R.string.unit_dm_hint));
                txt_lon.setHint(activity.getString(R.string.unit_dm_hint));
                break;
            case DMS:
                txt_lat.setHint(activity.getString(R.string.unit_dms_hint));
                txt_lon.setHint(activity.getString(R.string.unit_dms_hint));
                break;
        }
    }

    /**
     * Overwrites all three fields from the stored values in the current unit, which discards any
     * text not yet committed by a focus change.
     */
    void updateGui() {
        txt_lat.setText(format(lat));
        txt_lon.setText(format(lon));
        txt_name.setText(name);
    }

    /**
     * Strips the sign first, then turns the degree, minute and second marks into spaces so that
     * Scanner reads whitespace-separated numbers. The English locale makes '.' the decimal point.
     * For example, in DM "-12°30.5'" becomes "12 30.5 ", giving 12 + 30.5/60 = 12.50833 and
     * finally -12.50833.
     */
    double validate(String str) {
        double deg = 0.0;
        double min = 0.0;
        double sec = 0.0;
        boolean minus = false;

        if(str.startsWith("-")) {
            str = str.substring(1);
            minus = true;
        }

        // The order matters: the marks must be spaces before scanning, or nextDouble would fail on
        // "12°30".
        str = str.replace('\'', ' ');
        str = str.replace('"', ' ');
        str = str.replace('°', ' ');

        Scanner scan = new Scanner(str);
        scan.useLocale(Locale.ENGLISH);

        // Missing or unreadable parts stay 0, because InputMismatchException is a
        // NoSuchElementException and is caught here; empty input therefore yields 0.0.
        try {
            switch(unit) {
                case DECIMAL:
                    deg = scan.nextDouble();
                    break;
                case DM:
                    deg = scan.nextDouble();
                    min = scan.nextDouble();
                    break;
                case DMS:
                    deg = scan.nextDouble();
                    min = scan.nextDouble();
                    sec = scan.nextDouble();
                    break;
            }
        }
        catch (NoSuchElementException ignored) {}

        // Minutes and seconds are clamped to 59, so "12 75" in DM gives 12 + 59/60.
        if(sec > 59.0)
            sec = 59.0;

        if(min > 59.0)
            min = 59.0;

        if(unit != unit_t.DECIMAL) {
            deg += min / 60.0;
            deg += sec / 3600.0;
        }

        // The magnitude cap is applied before the sign, so the limit is the same for both signs
        // and for latitude and longitude.
        if((deg > 179.99999))
            deg = 179.99999;

        if(minus)
            deg = -deg;

        return deg;
    }

    /**
     * Formats the magnitude and prefixes '-'. In DM, 12.50833 splits into 12 and 0.50833 × 60 =
     * 30.5, giving "12°30.500'"; degrees are padded to two digits, so 5.5 gives "05°30.000'".
     */
    String format(double input) {
        double deg;
        double min;
        double sec;
        boolean is_negative;

        if(input < 0) {
            is_negative = true;
            input = -input;
        }
        else {
            is_negative = false;
        }

        switch(unit) {
            case DECIMAL:
                return String.format("%s%.5f°", is_negative ? "-" : "",  input);
            case DM:
                deg = (int)input;
                min = input - deg;
                min *= 60.0;

                return String.format("%s%02d°%.3f'", is_negative ? "-" : "", (int) deg, min);
            case DMS:
                // min becomes whole minutes and sec becomes the remaining fraction times 3600,
                // both truncated by the int casts. For example, 12.5125 gives 12, then 30.75
                // truncated to 30, then (0.5125 - 0.5) × 3600 = 45, producing "12°30'45\"".
                // 12.5125 is stored a hair below, so a billionth of a degree is added first, or
                // the seconds would truncate to 44.
                input += 1e-9;
                deg = (int)input;
                min = input - deg;
                min *= 60.0;
                sec = (int) min;
                min = sec;
                sec = input - deg;
                sec -= min / 60.0;
                sec *= 3600.0;

                return String.format("%s%d°%02d\'%02d\"", is_negative ? "-" : "", (int)deg, (int)min, (int)sec);
        }

        // Needed because the switch has no default; the three defined units all return above.
        return "";
    }

    /**
     * Produces WAYP:id:name:lat:lon or RLINE:id:lat:lon, with doubles in Java's default text form,
     * which WaypointsActivity.parse reads back. The name filter never admits ':', so typed names
     * do not add extra fields.
     */
    String export() {
            return name_editable ? ("WAYP:" + id + ":" + name + ":" + lat + ":" + lon) : ("RLINE:" + id + ":" + lat + ":" + lon);
    }

}
