/*
 * Placeholder setup step that shows a static layout, always passes validation and has no listeners
 * to attach or detach.
 */
package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garreno.si_comfort.R;

public class BlankFragment extends StepFragment {

    private BlankListener listener;

    public static BlankFragment newInstance() {
        BlankFragment blankFragment = new BlankFragment();
        blankFragment.setArguments(new Bundle());
        return blankFragment;
    }

    @Override
    public boolean isValid() {
        // Always true, because there is no input to check.
        return true;
    }

    @Override
    public void detachListeners() {

    }

    @Override
    public void attachListeners() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must still implement the empty BlankListener interface, or attaching throws a
        // RuntimeException.
        if (context instanceof BlankListener) {
            listener = (BlankListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is returned as is, and no widget references are kept.
        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface BlankListener {

    }
}
