package common.base.app.map;

import androidx.fragment.app.Fragment;

/** A screen of the main activity that shows a map. */
public abstract class MapFragment extends Fragment {

  /** Names the screen: the main activity tags the fragment with it. */
  public abstract String getTagName();

  /** Called with the drawer item (func_map, func_satellite, func_terrain) of the chosen map type. */
  public void onMapTypeSelected(int itemId) {
  }
}
