// Stand-in for the platform: the grid of an entry: hyperlink listeners and selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.FormView;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Stand-in internals: who hears hyperlink clicks. */
    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        view.getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        view.record("select " + getKey() + ": " + Arrays.toString(rows));
    }
}
