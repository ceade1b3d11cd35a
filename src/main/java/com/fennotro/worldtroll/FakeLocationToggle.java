package com.fennotro.worldtroll;

/** A screen that can apply its fake location again, e.g. when game mode changes. */
public interface FakeLocationToggle {
  void applyFakeLocation(boolean fake);
}
