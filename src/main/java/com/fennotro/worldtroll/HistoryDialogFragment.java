package com.fennotro.worldtroll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fennotro.worldtroll.h.HistoryManager;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the history of one type (argument TYPE: 0 pinned places, 1 routes), newest first; the
 * chosen entry is pinned again or its route replayed.
 */
public class HistoryDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = getArguments().getInt("TYPE");
        final List<Object> entries = HistoryManager.getInstance(getActivity()).getHistory(type);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_history)
                .setNegativeButton(android.R.string.cancel, null);
        if (entries.isEmpty()) {
            return builder.setMessage(R.string.txt_no_history).create();
        }
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = describe((HistoryManager.HistoryEntry) entries.get(i));
        }
        return builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry) entries.get(which);
                if (entry.type == 0) {
                    String[] latLng = entry.data.split(",");
                    PinpointFragment.getInstance().onLocationReceived(new LatLng(Double.parseDouble(latLng[0]),
                            Double.parseDouble(latLng[1])));
                } else {
                    NavigationFragment.getInstance().onRouteReceived(entry.data);
                }
            }
        }).create();
    }

    /** A route's description is a JSON object with from, to and the number of terminals. */
    private String describe(HistoryManager.HistoryEntry entry) {
        if (entry.type == 0) {
            return entry.description;
        }
        try {
            JSONObject summary = new JSONObject(entry.description);
            return getString(R.string.txt_history_route, summary.getString("from"),
                    summary.getString("to"), summary.getInt("terminals"));
        } catch (JSONException e) {
            return entry.description;
        }
    }
}
