/*
 * A preference row that shows a spinner over a fixed array of option labels and stores the chosen
 * option's index as the preference value. The constructors only record the labels and the layout
 * choice; the layout choice picks both the layout resource and the item type code. createView
 * reads the current index from the listener, then installs a selection handler that writes changes
 * back through the listener, together with the dependent item. Only then does it select the
 * current index on the spinner.
 */
package com.lorvavex.singbus.domain.preference;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.Logger;

public class SpinnerPreferenceItem extends PreferenceItem {
  /**
   * Index of the selected option as last read from or written to the listener; onItemSelected
   * compares against it so that reselecting the same index writes nothing.
   */
  private int preference;
  /**
   * Option labels in display order; a label's position in this array is the value that gets
   * stored.
   */
  private final String[] options;
  /**
   * Chooses between the long and short spinner layouts and their matching type codes.
   */
  private final boolean isLongLayout;

  public SpinnerPreferenceItem(
      Context context,
      String title,
      boolean isLongLayout,
      String[] options,
      PreferenceListener listener) {
    super(context, title, null, null, listener);
    this.options = options;
    this.isLongLayout = isLongLayout;
  }

  public SpinnerPreferenceItem(
      Context context,
      String title,
      String subtitle,
      boolean isLongLayout,
      String[] options,
      PreferenceListener listener) {
    super(context, title, subtitle, null, listener);
    this.options = options;
    this.isLongLayout = isLongLayout;
  }

  public SpinnerPreferenceItem(
      Context context,
      String title,
      String subtitle,
      boolean isLongLayout,
      PreferenceItem dependant,
      String[] options,
      PreferenceListener listener) {
    super(context, title, subtitle, dependant, listener);
    this.options = options;
    this.isLongLayout = isLongLayout;
  }

  /**
   * Delegates with no dependent item, so selection changes pass a null-free dependant only when
   * the full constructor supplies one.
   */
  public SpinnerPreferenceItem(
      Context context,
      String title,
      boolean advanced,
      boolean isLongLayout,
      String[] options,
      PreferenceListener listener) {
    this(context, title, null, advanced, isLongLayout, null, options, listener);
  }

  public SpinnerPreferenceItem(
      Context context,
      String title,
      String subtitle,
      boolean advanced,
      boolean isLongLayout,
      String[] options,
      PreferenceListener listener) {
    this(context, title, subtitle, advanced, isLongLayout, null, options, listener);
  }

  public SpinnerPreferenceItem(
      Context context,
      String title,
      String subtitle,
      boolean advanced,
      boolean isLongLayout,
      PreferenceItem dependant,
      String[] options,
      PreferenceListener listener) {
    super(context, title, subtitle, advanced, dependant, listener);
    this.options = options;
    this.isLongLayout = isLongLayout;
  }

  @Override
  public int getViewResourceId() {
    if (isLongLayout) {
      return R.layout.list_pref_item_spinner_long;
    } else {
      return R.layout.list_pref_item_spinner;
    }
  }

  @Override
  public int getPreferenceItemType() {
    // Returns a different type code for each of the two layouts so the variants are told apart.
    return isLongLayout ? 4 : 3;
  }

  @Override
  public void createView(View target) {
    // Captured so the anonymous selection listener can reach this item's preference field; inside
    // that listener, this refers to the listener itself.
    final SpinnerPreferenceItem item = this;
    Spinner spinner = target.findViewById(R.id.spinner);
    spinner.setEnabled(enabled);
    // The adapter subclass recolours every shown and dropdown row from the spinner's enabled state
    // at draw time: darker grey when enabled, lighter grey when disabled.
    spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.list_spinner, options) {
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (spinner.isEnabled()) {
          ((TextView) view).setTextColor(Color.parseColor("#555555"));
        } else {
          ((TextView) view).setTextColor(Color.parseColor("#aaaaaa"));
        }
        return view;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (spinner.isEnabled()) {
          ((TextView) view).setTextColor(Color.parseColor("#555555"));
        } else {
          ((TextView) view).setTextColor(Color.parseColor("#aaaaaa"));
        }
        return view;
      }
    });
    // The listener must return a non-null Integer that is a valid index into options; a null would
    // fail when unboxed into the int field.
    preference = (Integer)listener.getPreference();
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String option = options[position];
        // Filters out the callback raised by the initial setSelection(preference) below, since the
        // field already holds that index.
        if (item.preference != position) {
          Logger.debug("#: value=%s", option);
          // Updated before the write, so if setPreference throws, the field and the spinner still
          // hold the new index and the error is only logged.
          item.preference = position;
          try {
            listener.setPreference(position, getDependentPreferenceItem());
          } catch (Exception ex) {
            Logger.error("#: error setting preference: %s", ex.getMessage());
          }
        }
      }
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Called after the listener is installed; the resulting selection callback is absorbed by the
    // equality check above.
    spinner.setSelection(preference);
  }
}
