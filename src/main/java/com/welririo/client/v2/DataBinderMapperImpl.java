/*
 * Maps this module's layout resources to their binding classes for the data binding runtime. A
 * static table turns each of twelve layout resource ids into a local number from 1 to 12.
 * getDataBinder switches on that number, checks the root view's tag against the one expected for
 * that layout, and builds the matching binding. A second table runs the other way, from root tag
 * to layout id, for getLayoutId. A null result from getDataBinder means the layout is not one of
 * this module's twelve.
 */
package com.welririo.client.v2;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import x7.ActivityConfirmOverlayPermissionBinding;
import x7.ActivityLauncherBinding;
import x7.BottomSheetLauncherSettingsBinding;
import x7.FragmentAppDrawerBinding;
import x7.FragmentDisableKioskBinding;
import x7.FragmentHomeBinding;
import x7.FragmentLauncherSettingsBinding;
import x7.ListItemLauncherBinding;
import x7.ViewHolderHomeHeaderBinding;
import x7.ViewHolderSectionHeaderBinding;
import x7.ViewHolderSettingsBarBinding;
import x7.ViewHolderSpacerBinding;

/**
 * Holds no instance state: both lookup tables are static and are filled once when the class loads,
 * so every instance answers the same.
 */
public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {
  /**
   * Local layout numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * stays free to mean the layout is not in this module.
   */
  private static final int LAYOUT_ACTIVITYCONFIRMOVERLAYPERMISSION = 1;
  private static final int LAYOUT_ACTIVITYLAUNCHER = 2;
  private static final int LAYOUT_BOTTOMSHEETLAUNCHERSETTINGS = 3;
  private static final int LAYOUT_FRAGMENTAPPDRAWER = 4;
  private static final int LAYOUT_FRAGMENTDISABLEKIOSK = 5;
  private static final int LAYOUT_FRAGMENTHOME = 6;
  private static final int LAYOUT_FRAGMENTLAUNCHERSETTINGS = 7;
  private static final int LAYOUT_LISTITEMLAUNCHER = 8;
  private static final int LAYOUT_VIEWHOLDERHOMEHEADER = 9;
  private static final int LAYOUT_VIEWHOLDERSECTIONHEADER = 10;
  private static final int LAYOUT_VIEWHOLDERSETTINGSBAR = 11;
  private static final int LAYOUT_VIEWHOLDERSPACER = 12;
  /**
   * Maps a layout resource id to its local layout number, sized for the twelve entries put in the
   * static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.activity_confirm_overlay_permission, LAYOUT_ACTIVITYCONFIRMOVERLAYPERMISSION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.activity_launcher, LAYOUT_ACTIVITYLAUNCHER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.bottom_sheet_launcher_settings, LAYOUT_BOTTOMSHEETLAUNCHERSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.fragment_app_drawer, LAYOUT_FRAGMENTAPPDRAWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.fragment_disable_kiosk, LAYOUT_FRAGMENTDISABLEKIOSK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.fragment_launcher_settings, LAYOUT_FRAGMENTLAUNCHERSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.list_item_launcher, LAYOUT_LISTITEMLAUNCHER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.view_holder_home_header, LAYOUT_VIEWHOLDERHOMEHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.view_holder_section_header, LAYOUT_VIEWHOLDERSECTIONHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.view_holder_settings_bar, LAYOUT_VIEWHOLDERSETTINGSBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.welririo.client.v2.R.layout.view_holder_spacer, LAYOUT_VIEWHOLDERSPACER);
  }
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Returns a new list on each call, holding fresh instances of the base adapters mapper and the
    // epoxy data binding mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.airbnb.epoxy.databinding.DataBinderMapperImpl());
    return result;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id absent from the table reads as 0, which skips straight to the null return, so an
    // id from another module gives null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root tag is what proves the view was inflated from the layout the caller named, so a
      // missing tag is treated as an error rather than as a miss.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCONFIRMOVERLAYPERMISSION: {
          // Each case accepts exactly one tag string, the layout name written as layout/<name>_0,
          // and equals is called on the literal so a tag that is not a String simply fails the
          // match.
          if("layout/activity_confirm_overlay_permission_0".equals(tag)) {
            return new ActivityConfirmOverlayPermissionBinding(component, view);
          }
          // A tag that does not match means the view and layoutId disagree, so this throws instead
          // of returning null, which callers would read as an unknown layout.
          throw new IllegalArgumentException("The tag for activity_confirm_overlay_permission is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLAUNCHER: {
          if("layout/activity_launcher_0".equals(tag)) {
            return new ActivityLauncherBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_launcher is invalid. Received: " + tag);
        }
        case  LAYOUT_BOTTOMSHEETLAUNCHERSETTINGS: {
          if("layout/bottom_sheet_launcher_settings_0".equals(tag)) {
            return new BottomSheetLauncherSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for bottom_sheet_launcher_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTAPPDRAWER: {
          if("layout/fragment_app_drawer_0".equals(tag)) {
            return new FragmentAppDrawerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_app_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDISABLEKIOSK: {
          if("layout/fragment_disable_kiosk_0".equals(tag)) {
            return new FragmentDisableKioskBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_disable_kiosk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOME: {
          if("layout/fragment_home_0".equals(tag)) {
            return new FragmentHomeBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTLAUNCHERSETTINGS: {
          if("layout/fragment_launcher_settings_0".equals(tag)) {
            return new FragmentLauncherSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_launcher_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMLAUNCHER: {
          if("layout/list_item_launcher_0".equals(tag)) {
            return new ListItemLauncherBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_launcher is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERHOMEHEADER: {
          if("layout/view_holder_home_header_0".equals(tag)) {
            return new ViewHolderHomeHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_holder_home_header is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERSECTIONHEADER: {
          if("layout/view_holder_section_header_0".equals(tag)) {
            return new ViewHolderSectionHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_holder_section_header is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERSETTINGSBAR: {
          if("layout/view_holder_settings_bar_0".equals(tag)) {
            return new ViewHolderSettingsBarBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_holder_settings_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERSPACER: {
          if("layout/view_holder_spacer_0".equals(tag)) {
            return new ViewHolderSpacerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_holder_spacer is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts not in the table, since every case either returns a binding or
    // throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty view arrays give null before any lookup, so views[0] below is never read out
    // of range.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root's tag is checked and no case builds a binding here, so for any layout
      // this returns null unless that tag is missing.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Root tags of this module's layouts mapped to their layout resource ids.
   */
  private static final HashMap<String, Integer> TAG_LAYOUT_ID_LOOKUP = new HashMap<String, Integer>(12);
  static {
    // Keys are the same tag strings getDataBinder checks, so the two tables must change together
    // or getLayoutId and getDataBinder will disagree about a layout.
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_confirm_overlay_permission_0", com.welririo.client.v2.R.layout.activity_confirm_overlay_permission);
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_launcher_0", com.welririo.client.v2.R.layout.activity_launcher);
    TAG_LAYOUT_ID_LOOKUP.put("layout/bottom_sheet_launcher_settings_0", com.welririo.client.v2.R.layout.bottom_sheet_launcher_settings);
    TAG_LAYOUT_ID_LOOKUP.put("layout/fragment_app_drawer_0", com.welririo.client.v2.R.layout.fragment_app_drawer);
    TAG_LAYOUT_ID_LOOKUP.put("layout/fragment_disable_kiosk_0", com.welririo.client.v2.R.layout.fragment_disable_kiosk);
    TAG_LAYOUT_ID_LOOKUP.put("layout/fragment_home_0", com.welririo.client.v2.R.layout.fragment_home);
    TAG_LAYOUT_ID_LOOKUP.put("layout/fragment_launcher_settings_0", com.welririo.client.v2.R.layout.fragment_launcher_settings);
    TAG_LAYOUT_ID_LOOKUP.put("layout/list_item_launcher_0", com.welririo.client.v2.R.layout.list_item_launcher);
    TAG_LAYOUT_ID_LOOKUP.put("layout/view_holder_home_header_0", com.welririo.client.v2.R.layout.view_holder_home_header);
    TAG_LAYOUT_ID_LOOKUP.put("layout/view_holder_section_header_0", com.welririo.client.v2.R.layout.view_holder_section_header);
    TAG_LAYOUT_ID_LOOKUP.put("layout/view_holder_settings_bar_0", com.welririo.client.v2.R.layout.view_holder_settings_bar);
    TAG_LAYOUT_ID_LOOKUP.put("layout/view_holder_spacer_0", com.welririo.client.v2.R.layout.view_holder_spacer);
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0; for example "layout/fragment_home_0" gives
    // R.layout.fragment_home, while any tag not listed gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = TAG_LAYOUT_ID_LOOKUP.get(tag);
    // The null check avoids unboxing a missing entry, which would throw NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for every id, so no binding variable names are resolved through this mapper.
    return null;
  }
}
