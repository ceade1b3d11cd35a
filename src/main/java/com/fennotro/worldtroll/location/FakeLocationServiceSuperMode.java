package com.fennotro.worldtroll.location;

/**
 * The fake location service for the app installed as a system app: the same, but the reported
 * locations carry no mock mark.
 */
public class FakeLocationServiceSuperMode extends FakeLocationService {
    @Override
    protected boolean isMock() {
        return false;
    }
}
