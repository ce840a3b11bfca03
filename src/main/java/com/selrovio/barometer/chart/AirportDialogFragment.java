/*
 * Shows a single-choice list of the named airports from the current Status's AirportCollection,
 * with the current airport pre-checked. A tap sends the chosen entry to an AirportSelectListener
 * when one is set, otherwise to the BarometerService of the hosting MainActivity, and then closes
 * the dialog. A styled TextView replaces the standard dialog title.
 */
package com.selrovio.barometer.chart;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selrovio.barometer.AirportCollection;
import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.R;
import com.selrovio.barometer.Status;

import java.util.ArrayList;

/**
 * Dialog to select a single airport among the known ones.
 *
 * The selection goes to the listener when one is set, otherwise
 * to the barometer service of MainActivity.
 */
public class AirportDialogFragment extends DialogFragment {

    /**
     * interface declaration for the selection callback
     */
    public interface AirportSelectListener {
        void onAirportSelected(AirportCollection.AirportWeatherData airport);
    }

    /**
     * Package-private and null by default; while it stays null, selections go to the service
     * instead.
     */
    AirportSelectListener listener = null;
    /**
     * Kept as a field so that the click position can be mapped back to an entry; the labels are
     * built from this list in the same order.
     */
    ArrayList<AirportCollection.AirportWeatherData> airports;
    private AlertDialog dialog;

    public AirportDialogFragment() {

    }

    public static AirportDialogFragment newInstance() {
        return new AirportDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);

        AirportCollection airportCollection = Status.get().getAirportCollection();
        airports = airportCollection.getNamedAirports();
        CharSequence[] list = new CharSequence[airportCollection.getAirportCount()];
        int index = 0;
        for (AirportCollection.AirportWeatherData airport : airports) {
            list[index++] = airport.mAirport.mFullname;
        }

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, and it indexes airports directly because row
                // i was labelled from airports.get(i).
                AirportCollection.AirportWeatherData data = airports.get(which);
                if (listener != null)
                    listener.onAirportSelected(data);
                else {
                    // This branch needs the host to be a MainActivity; a null service drops the
                    // selection silently.
                    BarometerService service = ((MainActivity)getActivity()).getBarometerService();
                    if (service != null)
                        service.selectAirport(data);
                }

                // A single-choice list does not close the dialog on its own, so the dialog is
                // dismissed after each selection.
                dialog.dismiss();
            }
        };
        // The pre-checked row comes from getCurrentAirportIndex; AlertDialog checks no row when
        // this is -1.
        builder.setSingleChoiceItems(list, airportCollection.getCurrentAirportIndex(), handler);

        TextView view = new TextView(getActivity());
        view.setText(R.string.pref_method_airport);
        int horizPadding = getResources().getDimensionPixelSize(R.dimen.dialog_text_horpadding);
        int verPadding = getResources().getDimensionPixelSize(R.dimen.dialog_text_verpadding);

        view.setPadding(horizPadding, verPadding, horizPadding, verPadding);
        view.setTextAppearance(getActivity(), android.R.style.TextAppearance_Material_DialogWindowTitle);
        view.setBackgroundColor(getResources().getColor(R.color.dialog_titlebackcolor));
        view.setTextColor(getResources().getColor(R.color.white));
        builder.setCustomTitle(view);
        // A null click listener means Cancel only closes the dialog without changing anything.
        builder.setNegativeButton(R.string.dialog_cancel, null);

        dialog = builder.create();
        return dialog;
    }
}
