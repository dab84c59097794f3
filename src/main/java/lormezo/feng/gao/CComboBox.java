package lormezo.feng.gao;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/**
 * An editable host field with a drop-down of the remembered hosts; tapping the field shows the
 * whole list.
 */
public class CComboBox extends AutoCompleteTextView {
	private final ArrayList<String> m_items = new ArrayList<String>();
	private final ArrayAdapter<String> m_adapter;

	public CComboBox(Context context) {
		super(context);
		setSingleLine();
		m_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		setAdapter(m_adapter);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null filter drops the typed prefix, so the drop-down lists every remembered
				// host, not only those matching the field.
				m_adapter.getFilter().filter(null);
				showDropDown();
			}
		});
	}

	public void setSuggestionSource(ArrayList<String> items) {
		m_items.clear();
		m_items.addAll(items);
		// The adapter keeps its own list, so m_items and the adapter are updated together by hand
		// and must stay in step.
		m_adapter.clear();
		m_adapter.addAll(items);
	}

	public String[] getItems() {
		return m_items.toArray(new String[0]);
	}

	// drops the entry shown in the field and empties the field
	public void removeSelectedItem() {
		// Trimmed, so " host " removes "host". A text matching no entry removes nothing, but the
		// field is still emptied.
		String selected = getText().toString().trim();
		m_items.remove(selected);
		m_adapter.remove(selected);
		setText("");
	}
}
