/*
 * Renders a bus service number as a coloured plate inflated from control_bus_plate, which holds
 * two variants: a simple plate that is itself the number text, and a complex plate with a separate
 * number and a header line. setBusService picks which variant is visible and fills the header with
 * either the end stop or a visit label. It then hands the chosen views to setBusServicePlate or
 * setBusServicePlateBlackAndWhite, which set the background and text colour. The static colour
 * methods also accept any caller-supplied TextView, so a plate can be styled without this layout.
 * createView must have inflated the children before setBusService looks them up by id.
 */
package com.lorvavex.singbus.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.ColorScheme;

public class BusPlate extends RelativeLayout {
    /**
     * Kept from construction because createView and the header text lookups need resources and the
     * inflater service.
     */
    private final Context context;

    public BusPlate(Context context) {
        super(context);
        // Assigned before createView, which reads this field to get the inflater; swapping the two
        // lines would dereference a null field.
        this.context = context;
        createView();
    }

    public BusPlate(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public BusPlate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        createView();
    }

    public void createView() {
        // Inflating with this as root attaches both plate variants as children, so findViewById on
        // this view can reach them.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.control_bus_plate, this);
    }

    public void setBusService(BusService busService, boolean showEndStop, boolean showVisitNumber) {
        this.setBusService(busService, showEndStop, showVisitNumber, false);
    }

    /**
     * blackWhite overrides the colour scheme entirely; the three-flag overload always passes
     * false.
     */
    public void setBusService(BusService busService, boolean showEndStop, boolean showVisitNumber, boolean blackWhite) {
        TextView serviceNumber;
        View plate;

        View simplePlate = findViewById(R.id.simple_service_plate);
        View complexPlate = findViewById(R.id.complex_service_plate);

        //Assume simple style plate (most common)
        serviceNumber = (TextView) simplePlate;
        // The simple plate view is itself the TextView, so it carries both the background drawable
        // and the number text.
        plate = simplePlate;

        int visitNumber = busService.getVisit();

        // Stays null in simple mode, which tells the colour methods to leave the header untouched.
        TextView complexPlateHeader = null;
        if (showEndStop || showVisitNumber) {
            //End stop or visit number shown: switch to complex style plate
            simplePlate.setVisibility(GONE);
            complexPlate.setVisibility(VISIBLE);
            serviceNumber = findViewById(R.id.complex_service_number);
            plate = complexPlate;

            complexPlateHeader = findViewById(R.id.complex_header);
            // When both flags are set the end stop wins and the visit number is not shown.
            if (showEndStop) {
                complexPlateHeader.setText(busService.getEndBusStopOrLoopName(context, busService.getDirection()));
            } else {
                // Any visit value other than 1 gets the second ordinal, so visits of 2, 3 or 0 all
                // display the same text; the chosen ordinal is formatted into label_n_visit.
                String visitNumberText = String.format(context.getString(R.string.label_n_visit)
                        , context.getString(visitNumber == 1 ? R.string.label_1st : R.string.label_2nd));

                complexPlateHeader.setText(visitNumberText);
            }
        } else {
            // Both visibilities are set on every call, since an earlier call may have left the
            // complex variant visible.
            simplePlate.setVisibility(VISIBLE);
            complexPlate.setVisibility(GONE);
        }

        //service number text & colour
        if (blackWhite) {
            setBusServicePlateBlackAndWhite(context, plate, serviceNumber, complexPlateHeader, busService);
        } else {
            setBusServicePlate(context, plate, serviceNumber, complexPlateHeader, busService);
        }
    }

    /**
     * Form for a bare TextView: the same view takes both the background drawable and the text
     * colour, and there is no header.
     */
    public static void setBusServicePlate(Context context, TextView serviceNumberTextView, BusService busService) {
        setBusServicePlate(context, serviceNumberTextView, serviceNumberTextView, null, busService);
    }

    /**
     * Picks a background drawable and text colour from the colour scheme name and, for some
     * schemes, the operator code and service number; serviceNumberView takes the background while
     * serviceNumberTextView takes the text, and the two may be the same view.
     */
    public static void setBusServicePlate(Context context, View serviceNumberView
            , TextView serviceNumberTextView, TextView complexPlateHeader
            , BusService busService) {
        String service = busService.getServiceNumber();
        String operator = busService.getOperator();

        //Service number only. No A/B/C/D etc
        serviceNumberTextView.setText(busService.getNonDirectionalServiceNumber());

        //Plate background and service number colour
        int serviceNumberColor = 0;
        // Every branch of the switch below assigns both values, so these zero starting values
        // never reach the setters.
        int resourceId = 0;
        switch (ColorScheme.getColorScheme(context)) {
            case "bright_red":
                serviceNumberColor = Color.parseColor("#ffffff");
                resourceId = R.drawable.bus_plate_bright_red;
                break;
            case "lush_green":
                serviceNumberColor = Color.parseColor("#000000");
                resourceId = R.drawable.bus_plate_lush_green;
                break;
            case "operator_color":
                // Here only the operator decides the plate; an unrecognised operator code reuses
                // the first operator's plate and text colour.
                switch (operator) {
                    case "SBST":
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_operator_sbst;
                        break;
                    case "SMRT":
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_operator_smrt;
                        break;
                    case "TTS":
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_operator_tts;
                        break;
                    case "GAS":
                        serviceNumberColor = Color.parseColor("#000000");
                        resourceId = R.drawable.bus_plate_operator_gas;
                        break;
                    default:
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_operator_sbst;
                }
                break;
            // "classic" and any unrecognised scheme name share this branch, so an unknown
            // preference value falls back to the classic look.
            case "classic":
            default:
                // The constant-first equals keeps a null operator from throwing here; a null
                // operator ends in the final else.
                if ("SBST".equals(operator)) {
                    // Exact service numbers are tested before the suffix rules, and the suffixes
                    // are tested in the order W, e, N, so a number matching several rules takes
                    // the first. For example, "12e" gets the fast_forward plate, while "CT8" gets
                    // its own plate before any suffix is checked.
                    if (service.equals("CT8")) {
                        serviceNumberColor = Color.parseColor("#ffff00");
                        resourceId = R.drawable.bus_plate_tsbs_ct8;
                    } else if (service.equals("CT18")) {
                        serviceNumberColor = Color.parseColor("#ffff00");
                        resourceId = R.drawable.bus_plate_tsbs_ct18;
                    } else if (service.equals("CT28")) {
                        serviceNumberColor = Color.parseColor("#ffff00");
                        resourceId = R.drawable.bus_plate_tsbs_ct28;
                    } else if (service.endsWith("W")) {
                        serviceNumberColor = Color.parseColor("#ee0000");
                        resourceId = R.drawable.bus_plate_tsbs_white;
                    } else if (service.endsWith("e")) {
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_tsbs_fast_forward;
                    } else if (service.endsWith("N")) {
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_tsbs_night_owl;
                    } else {
                        serviceNumberColor = Color.parseColor("#ffffff");
                        resourceId = R.drawable.bus_plate_tsbs;
                    }
                } else if ("SMRT".equals(operator)) {
                    // endsWith is case-sensitive, so only an upper-case E selects the express
                    // plate here, while the first operator branch tests a lower-case e.
                    if (service.endsWith("E")) {
                        serviceNumberColor = Color.parseColor("#000000");
                        resourceId = R.drawable.bus_plate_smrt_express;
                    } else {
                        serviceNumberColor = Color.parseColor("#000000");
                        resourceId = R.drawable.bus_plate_smrt;
                    }
                } else if ("TTS".equals(operator)) {
                    serviceNumberColor = Color.parseColor("#ffffff");
                    resourceId = R.drawable.bus_plate_tts;
                } else if ("GAS".equals(operator)) {
                    serviceNumberColor = Color.parseColor("#FFD800");
                    resourceId = R.drawable.bus_plate_gas;
                } else {
                    serviceNumberColor = Color.parseColor("#ffffff");
                    resourceId = R.drawable.bus_plate_tsbs;
                }

                break;
        }

        //Assign to drawable
        serviceNumberView.setBackgroundResource(resourceId);
        serviceNumberTextView.setTextColor(serviceNumberColor);
        // The header is null in simple mode and in the single-view overload, so only a complex
        // plate gets a coloured header.
        if (complexPlateHeader != null) {
            complexPlateHeader.setTextColor(serviceNumberColor);
        }

    }

    /**
     * Ignores the scheme, operator and service: every plate gets the gray drawable and one gray
     * text colour, with the header included.
     */
    public static void setBusServicePlateBlackAndWhite(Context context, View serviceNumberView
            , TextView serviceNumberTextView, TextView complexPlateHeader, BusService busService) {

        //Service number only. No A/B/C/D etc
        serviceNumberTextView.setText(busService.getNonDirectionalServiceNumber());

        //Assign to drawable
        int serviceNumberColor = Color.parseColor("#888888");

        serviceNumberView.setBackgroundResource(R.drawable.bus_plate_gray);
        serviceNumberTextView.setTextColor(serviceNumberColor);
        if (complexPlateHeader != null) {
            complexPlateHeader.setTextColor(serviceNumberColor);
        }
    }
}
