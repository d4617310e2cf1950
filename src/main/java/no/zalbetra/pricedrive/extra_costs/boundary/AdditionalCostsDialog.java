/*
 * Builds one costs dialog in two modes that share initComponents: the ride constructor wires the
 * add button and list taps to the LocationService, and the statistics constructor hides the input
 * row and fills the list once from the given data. In ride mode the service is the only store.
 * Every change goes to it, and refreshList then rebuilds the whole list from the service's name
 * and value lists, so the rows and those lists keep the same order.
 */
package no.zalbetra.pricedrive.extra_costs.boundary;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.MainActivity;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.statistics.boundary.StatisticsScreenActivity;

/**
 * Lists extra costs. During a ride it adds costs to the ride and removes them on a tap, at once;
 * on the statistics screen it shows the ride's running costs and extra costs, read only.
 */
public class AdditionalCostsDialog extends Dialog
{
    private Context parentActivity;
    /**
     * Stays null in the statistics mode; only the listeners set up by the ride constructor use it.
     */
    private LocationService locationService;
    private ArrayAdapter<String> listAdapter;
    private EditText nameTextField, valueTextField;

    public AdditionalCostsDialog(MainActivity activity, LocationService locationService)
    {
        super(activity);
        this.parentActivity = activity;
        this.locationService = locationService;
        // Must come first: it sets the content view that the findViewById calls below search, and
        // it creates the adapter that refreshList fills.
        initComponents();
        findViewById(R.id.dialog_costs_distance_edittext).setVisibility(View.GONE);
        nameTextField = (EditText) findViewById(R.id.dialog_costs_name_edittext);
        valueTextField = (EditText) findViewById(R.id.dialog_costs_value_edittext);
        findViewById(R.id.dialog_costs_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddButtonClick();
            }
        });
        ((ListView) findViewById(R.id.dialog_costs_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes both service lists, which line up with the rows because
                // refreshList builds them in that order; the cost is removed by its name and
                // value.
                locationService.deleteExtraCost(locationService.getExtraCostNames().get(position),
                        locationService.getExtraCostValues().get(position));
                refreshList();
            }
        });
        refreshList();
        // Constructing the dialog also shows it, so callers only need to create it.
        this.show();
    }

    public AdditionalCostsDialog(double totalExploitationCosts, StatisticsScreenActivity activity, ArrayList<String> names, ArrayList<String> values)
    {
        super(activity);
        this.parentActivity = activity;
        initComponents();
        findViewById(R.id.dialog_costs_input_layout).setVisibility(View.GONE);
        // The running costs row comes first. %.2f follows the default locale, so a comma decimal
        // is turned into a dot: 2.5 gives 2,50 and then 2.50.
        listAdapter.add(activity.getString(R.string.dialog_costs_running_costs) + ": " + String.format("%.2f", totalExploitationCosts).replace(',', '.'));
        addCostsToList(names, values);
        this.show();
    }

    private void initComponents()
    {
        setContentView(R.layout.dialog_costs);
        setTitle(Html.fromHtml("<font color='#47A1EA'>" + parentActivity.getString(R.string.dialog_additional_costs_title) + " </font>"));
        // Cancel is hidden because every add and delete is already applied, so OK only closes the
        // dialog.
        findViewById(R.id.dialog_costs_cancel_button).setVisibility(View.GONE);
        findViewById(R.id.dialog_costs_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        listAdapter = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.dialog_costs_list)).setAdapter(listAdapter);
    }

    private void onAddButtonClick()
    {
        // Both inputs are trimmed, so text made only of spaces counts as empty and gets the toast.
        String name = nameTextField.getText().toString().trim();
        String value = valueTextField.getText().toString().trim();
        if (name.isEmpty() || value.isEmpty())
        {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_fields_empty), Toast.LENGTH_LONG).show();
            return;
        }
        // The value is handed over as text, unparsed; the fields are then cleared for the next
        // entry.
        locationService.putExtraCost(name, value);
        nameTextField.setText("");
        valueTextField.setText("");
        refreshList();
    }

    private void refreshList()
    {
        // Cleared first, or each refresh would append the rows again.
        listAdapter.clear();
        addCostsToList(locationService.getExtraCostNames(), locationService.getExtraCostValues());
    }

    private void addCostsToList(ArrayList<String> names, ArrayList<String> values)
    {
        // names drives the loop and values is read at the same index, so values must have at least
        // as many entries.
        for (int i = 0; i < names.size(); i++)
        {
            listAdapter.add(names.get(i) + ": " + values.get(i));
        }
    }
}
