package app.setup;

import androidx.fragment.app.Fragment;

/**
 * <p>
 * This class defines the interface for setup step fragments. The setup is split into multiple
 * steps, each represented by a fragment.
 * </p>
 */
public abstract class StepFragment extends Fragment {

  /**
   * Returns true when all required data has been entered.
   */
  public abstract boolean isValid();


  /**
   * Detaches setup specific listeners from partial views.
   */
  public abstract void detachListeners();


  /**
   * Attaches setup specific listeners to partial views.
   */
  public abstract void attachListeners();

}
