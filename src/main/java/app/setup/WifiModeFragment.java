package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.garreno.si_comfort.R;

/**
 * <p>
 * Setup step in which the user chooses the wifi mode (0, 1 or 2).
 * </p>
 */
public class WifiModeFragment extends StepFragment {

  /**
   * Whether the option for mode 2 and its text are shown.
   */
  private static boolean enterpriseMode;

  /**
   * The interface that the host must implement to be notified whenever the user selects a mode.
   */
  public interface ModeListener {
    public void onModeSelected(int mode);
  }


  private int           mode;
  private RadioGroup    modeGroup;

  private ModeListener listener;


  /**
   * Create a new instance of this fragment, providing parameters to initialize itself.
   *
   * @param enterpriseMode See {@link #enterpriseMode}.
   *
   * @return A new instance of fragment {@link WifiModeFragment}.
   */
  public static WifiModeFragment newInstance(boolean enterpriseMode) {
    WifiModeFragment fragment = new WifiModeFragment();

    Bundle arguments = new Bundle();
    fragment.setArguments(arguments);

    // This is a static field, so it is shared by all instances and the last newInstance call
    // decides visibility. It is not kept in the arguments.
    WifiModeFragment.enterpriseMode = enterpriseMode;

    return fragment;
  }


  @Override
  public boolean isValid() {
    return true;
  }


  @Override
  public void detachListeners() {}


  @Override
  public void attachListeners() {}


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // host has implemented the listener interface ?
    if (context instanceof ModeListener) {
      listener = (ModeListener) context;
    } else {
      // A host without ModeListener fails as soon as the fragment attaches.
      throw new RuntimeException(context.toString() + " must implement InteractionListener");
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(2131492979, container, false);


    modeGroup = (RadioGroup) root.findViewById(R.id.radio);
    modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id maps to mode 0, including -1 when the selection is cleared.
        switch (checkedId) {
          case 2131297331:
            mode = 1;
            break;

          case 2131297332:
            mode = 2;
            break;

          default:
            mode = 0;
            break;
        }

        // This fires on every check change, including those caused by setMode.
        listener.onModeSelected(mode);
      }
    });

    // Both views follow the same flag, so the mode 2 option and its text are shown or hidden
    // together.
    root.findViewById(2131297332).setVisibility(enterpriseMode ? View.VISIBLE : View.GONE);
    root.findViewById(2131297848).setVisibility(enterpriseMode ? View.VISIBLE : View.GONE);


    return root;
  }


  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("wifi_mode", mode);
  }


  public void setMode(int mode) {
    final int newMode = mode;

    // mode changes at once, while the radio selection changes later on the main thread.
    this.mode = newMode;

    // Posted to the main looper so callers on any thread can use it. modeGroup must already be set
    // by onCreateView when this runs.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // unknown modes leave the selection unchanged
        switch (newMode) {
          case 1:
            modeGroup.check(2131297331);
            break;

          case 2:
            modeGroup.check(2131297332);
            break;

          case 0:
            modeGroup.check(2131297330);
            break;
        }

      }
    });
  }

}
