/*
 * A custom view that inflates a plate layout into itself and colours it for one bus service.
 * setBusService chooses between a simple plate showing only the number and a complex plate that
 * adds a header line with either the destination or the 1st or 2nd visit. It then passes the
 * chosen views to one of two static painters. setBusServicePlate picks a text colour and
 * background drawable from the colour scheme setting and, depending on the scheme, from the
 * operator and the service number's suffix. setBusServicePlateBlackAndWhite always paints grey,
 * and both painters can be used on any views, not only a BusPlate.
 */
package com.lorvavex.singbus.controls;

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
     * Kept for the layout inflater and for string lookups in setBusService.
     */
    private final Context context;

    public BusPlate(final Context context) {
        super(context);

        this.context = context;
        // Each constructor inflates the layout, so the child views exist before setBusService
        // looks them up.
        createView();
    }

    public BusPlate(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        createView();
    }

    public BusPlate(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        createView();
    }


    // Public.
    public void createView() {
        final LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this RelativeLayout.
        layoutInflater.inflate(R.layout.control_bus_plate, this);
    }

    public void setBusService(final BusService busService, final boolean showDestination, final boolean showVisit) {
        // Defaults to the coloured (non-grey) rendering.
        setBusService(busService, showDestination, showVisit, false);
    }

    public void setBusService(final BusService busService, final boolean showDestination, final boolean showVisit, final boolean grey) {
        // Get our base controls.
        final View simplePlate = findViewById(R.id.simple_service_plate);
        final View complexPlate = findViewById(R.id.complex_service_plate);
        TextView serviceNumber;
        // Starts as the simple plate and is switched to the complex one below when a header is
        // needed.
        View plate = simplePlate;

        final int visit = busService.getVisit();

        // Assume a simple plate.
        TextView visitNumber = null;

        // If both flags are true, the destination wins and the visit is not shown.
        if (showDestination || showVisit) {
            // Complex - show destination or visit.
            serviceNumber = (TextView)findViewById(R.id.complex_service_number);
            visitNumber = (TextView)findViewById(R.id.complex_header);
            plate = complexPlate;

            simplePlate.setVisibility(GONE);
            complexPlate.setVisibility(VISIBLE);

            if (showDestination) {
                final String destinationNumber = busService.getEndBusStopOrLoopName(this.context, busService.getDirection());
                visitNumber.setText(destinationNumber);
            }
            else {
                // A visit value of 1 selects the 1st label and any other value the 2nd label; the
                // result is inserted into the visit format string.
                visitNumber.setText(String.format(this.context.getString(R.string.label_n_visit), (visit == 1 ? this.context.getString(R.string.label_1st) : this.context.getString(R.string.label_2nd))));
            }
        }
        else {
            // Show simple plate.
            serviceNumber = (TextView)simplePlate;
            simplePlate.setVisibility(VISIBLE);
            complexPlate.setVisibility(GONE);
        }

        // Now, grey or normal?
        if (grey) {
            // The grey rendering marks unselected services in the selection list.
            BusPlate.setBusServicePlateBlackAndWhite(this.context, plate, serviceNumber, visitNumber, busService);
        }
        else {
            BusPlate.setBusServicePlate(this.context, plate, serviceNumber, visitNumber, busService);
        }
    }


    // Statics.
    public static void setBusServicePlate(final Context context, final TextView serviceNumber, final BusService busService) {
        // Uses the one TextView as both plate and number, with no header to colour.
        setBusServicePlate(context, serviceNumber, serviceNumber, null, busService);
    }

    public static void setBusServicePlate(final Context context, final View plate, final TextView serviceNumber, final TextView visitNumber, final BusService busService) {
        final String busServiceNumber = busService.getServiceNumber();
        final String operator = busService.getOperator();

        int textColor;
        int drawableResource;

        // The shown text is the non-directional number, but every suffix and name test below uses
        // getServiceNumber.
        serviceNumber.setText(busService.getNonDirectionalServiceNumber());

        // In these string switches a null value throws NullPointerException; this applies to the
        // scheme here and to the operator in the operator_color branch.
        switch (ColorScheme.getColorScheme(context)) {
            case "lush_green": {
                // Black text on green.
                textColor = Color.parseColor("#000000");
                drawableResource = R.drawable.bus_plate_lush_green;
                break;
            }
            case "bright_red": {
                // White text on red.
                textColor = Color.parseColor("#ffffff");
                drawableResource = R.drawable.bus_plate_bright_red;
                break;
            }
            // Colours by operator alone. For example, TTS gives white text on the TTS drawable,
            // and any unlisted operator gets white text on the SBST drawable.
            case "operator_color": {
                switch (operator) {
                    case "SMRT": {
                        // White text.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_operator_smrt;
                        break;
                    }
                    case "TTS": {
                        // White text.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_operator_tts;
                        break;
                    }
                    case "GAS": {
                        // Black text.
                        textColor = Color.parseColor("#000000");
                        drawableResource = R.drawable.bus_plate_operator_gas;
                        break;
                    }
                    default:
                        // Default is white text on the SBST plate.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_operator_sbst;
                        break;
                }

                break;
            }
            // The classic rules also cover any scheme value not matched above.
            case "classic":
            default: {
                // The suffix tests are case-sensitive, so E marks express and lowercase e marks
                // fast forward: 10e sets only fastForwardService.
                final boolean expressService = busServiceNumber.endsWith("E");
                final boolean invertedTsbsService = busServiceNumber.equals("CT8") || busServiceNumber.equals("CT18") || busServiceNumber.equals("CT28");
                final boolean fastForwardService = busServiceNumber.endsWith("e");
                final boolean whiteTsbsService = busServiceNumber.endsWith("W");
                final boolean nightOwlTsbsService = busServiceNumber.endsWith("N");

                // The checks are ordered, so the first match wins: CT8, CT18 and CT28 come first,
                // then W, e and N. For CT18, the CT8 drawable is set and then replaced by the CT18
                // one, with yellow text. An E suffix is ignored for SBST.
                if ("SBST".equals(operator)) {
                    if (invertedTsbsService) {
                        // Yellow text.
                        textColor = Color.parseColor("#ffff00");
                        drawableResource = R.drawable.bus_plate_tsbs_ct8;
                        if (busServiceNumber.equals("CT18")) {
                            drawableResource = R.drawable.bus_plate_tsbs_ct18;
                        }
                        if (busServiceNumber.equals("CT28")) {
                            drawableResource = R.drawable.bus_plate_tsbs_ct28;
                        }
                    }
                    else if (whiteTsbsService) {
                        // Red text on white.
                        textColor = Color.parseColor("#ee0000");
                        drawableResource = R.drawable.bus_plate_tsbs_white;
                    }
                    else if (fastForwardService) {
                        // White text with special logo.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_tsbs_fast_forward;
                    }
                    else if (nightOwlTsbsService) {
                        // White text with special logo.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_tsbs_night_owl;
                    }
                    else {
                        // White text.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_tsbs;
                    }
                }
                else {
                    // For SMRT, express and normal services both get black text; only the drawable
                    // differs.
                    if ("SMRT".equals(operator)) {
                        if (expressService) {
                            // Black text.
                            textColor = Color.parseColor("#000000");
                            drawableResource = R.drawable.bus_plate_smrt_express;
                        }
                        else {
                            // Black text.
                            textColor = Color.parseColor("#000000");
                            drawableResource = R.drawable.bus_plate_smrt;
                        }
                    }
                    else if ("TTS".equals(operator)) {
                        // White text.
                        textColor = Color.parseColor("#ffffff");
                        drawableResource = R.drawable.bus_plate_tts;
                    }
                    else if ("GAS".equals(operator)) {
                        // Yellow text.
                        textColor = Color.parseColor("#FFD800");
                        // The equals calls are made on the literal, so a null operator falls
                        // through to the last branch instead of throwing.
                        drawableResource = R.drawable.bus_plate_gas;
                    }
                    else {
                        // Default is white text on the TSBS plate.
                        textColor = Color.parseColor("#ffffff");
                        // Unlisted or null operators get the TSBS plate with white text.
                        drawableResource = R.drawable.bus_plate_tsbs;
                    }
                }
            }
        }

        // The header gets the same text colour as the number, so the colours chosen above must be
        // readable on both lines.
        plate.setBackgroundResource(drawableResource);
        serviceNumber.setTextColor(textColor);
        if (visitNumber != null) {
            visitNumber.setTextColor(textColor);
        }
    }

    public static void setBusServicePlateBlackAndWhite(final Context context, final View plate, final TextView serviceNumber, final TextView visitNumber, final BusService busService) {
        int textColor;
        int drawableResource;

        serviceNumber.setText(busService.getNonDirectionalServiceNumber());

        // Ignores the colour scheme, the operator and the service number; only the number text is
        // set from the service.
        textColor = Color.parseColor("#888888");
        drawableResource = R.drawable.bus_plate_gray;

        plate.setBackgroundResource(drawableResource);
        serviceNumber.setTextColor(textColor);
        if (visitNumber != null) {
            visitNumber.setTextColor(textColor);
        }
    }
}
