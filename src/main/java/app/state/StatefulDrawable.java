package app.state;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

import androidx.appcompat.graphics.drawable.DrawableContainer;

/**
 * <p>
 * Drawable container that selects its child by matching state sets.
 * </p>
 *
 * <p>
 * This is similar to {@link android.graphics.drawable.StateListDrawable}; subclasses decide in
 * {@link #onStateChange(int[])} which child to show.
 * </p>
 */
public abstract class StatefulDrawable extends DrawableContainer {
  /**
   * Set only when the state given to setConstantState is a ConstantState; otherwise it stays null.
   */
  private ConstantState mConstantState;

  private boolean mutated;


  /**
   * Creates a stateful drawable container, taking over the given state if present.
   */
  StatefulDrawable(ConstantState state) {
    if (state != null) {
      setConstantState(state);
    }
  }


  @Override
  public void applyTheme(Resources.Theme t) {
    super.applyTheme(t);

    // Re-runs the subclass's child selection for the current state once the theme has been
    // applied.
    onStateChange(getState());
  }


  @Override
  void setConstantState(DrawableContainerState state) {
    super.setConstantState(state);

    // Other container states are still handed to the superclass but leave mConstantState
    // unchanged.
    if (state instanceof ConstantState) {
      mConstantState = (ConstantState) state;
    }
  }

  /**
   * Returns a state array from attributes, skipping <code>android:id</code> and
   * <code>android:drawable</code>.<br>
   * Attributes set to <code>true</code> are added as their resource id, attributes set to
   * <code>false</code> as the negated resource id.
   */
  int[] getStateFromAttributes(AttributeSet attrs) {
    int count = attrs.getAttributeCount();
    // Sized for every attribute, then trimmed to the entries kept. For example, 4 attributes
    // including id and drawable give 2 entries.
    int[] stateSet = new int[count];
    int size = 0;
    for (int i = 0; i < count; i++) {
      int id = attrs.getAttributeNameResource(i);
      if ((id != 0) && (id != android.R.attr.id) && (id != android.R.attr.drawable)) {
        // A value of true gives +id and false gives -id. A missing boolean defaults to false, so
        // it becomes -id.
        stateSet[size++] = attrs.getAttributeBooleanValue(i, false) ? id : -id;
      }
    }
    return StateSet.trimStateSet(stateSet, size);
  }


  @Override
  public Drawable mutate() {
    // The cache is invalidated once, and only when the superclass mutate returned this container.
    if (!mutated && (super.mutate() == this)) {
      mConstantState.mutate();
      mutated = true;
    }

    return this;
  }


  @Override
  protected abstract boolean onStateChange(int[] stateSet);


  abstract static class ConstantState extends DrawableContainer.DrawableContainerState {
    int[][] stateSets;


    ConstantState(ConstantState orig, StatefulDrawable owner, Resources res) {
      super(orig, owner, res);

      if (orig != null) {
        // A copied state shares the original's stateSets array instead of copying it.
        stateSets = orig.stateSets;
      } else {
        // One slot per child capacity, indexed by child position like the children themselves.
        stateSets = new int[getCapacity()][];
      }
    }


    @Override
    public void growArray(int oldSize, int newSize) {
      super.growArray(oldSize, newSize);

      int[][] stateSets = new int[newSize][];

      // Only the first oldSize entries carry over. The rest stay null until addStateSet fills
      // them.
      System.arraycopy(this.stateSets, 0, stateSets, 0, oldSize);

      this.stateSets = stateSets;
    }


    /**
     * Adds the drawable as a child with the given state set, returning the index of the child.
     */
    int addStateSet(int[] stateSet, Drawable drawable) {
      int pos = addChild(drawable);
      // The slot must exist here, so stateSets has to grow whenever the child array grows.
      stateSets[pos] = stateSet;
      return pos;
    }


    /**
     * Finds the index of the first child whose state set matches <code>stateSet</code>, or -1.
     */
    int indexOfStateSet(int[] stateSet) {
      final int[][] stateSets = this.stateSets;

      final int N = getChildCount();

      // The first match wins, so the order in which state sets were added sets their priority.
      for (int i = 0; i < N; i++) {
        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
          return i;
        }
      }

      return -1;
    }


    @Override
    abstract void mutate();
  }
}
