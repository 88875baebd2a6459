/*
 * Builds the launcher home grid as an Epoxy list: an optional spacer, the settings bar, another
 * optional spacer, the header, a spacer, one item per app, and a bottom spacer. Each build records
 * the position of every app item in spanWidths. The span size lookup reads that map, so apps take
 * one cell each and every other row fills the full width.
 */
package com.welririo.launcher.home;

import androidx.recyclerview.widget.GridLayoutManager;

import ui.AppInfo;
import ui.AppClickListener;
import ui.SettingsClickListener;

import com.airbnb.epoxy.Typed4EpoxyController;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

import data.HomeData;
import appitem.AppItemModel;
import header.HomeHeaderDefaults;
import models.HomeHeaderModel;
import models.SettingsBarModel;
import models.SpacerModel;

public final class HomeController extends Typed4EpoxyController {
    /**
     * Maps adapter position to span width. It is cleared at the start of every build and filled
     * only for app items, so it must be rebuilt in step with the models or positions would point
     * at the wrong rows.
     */
    private final Map<Integer, Integer> spanWidths = new LinkedHashMap<>();
    // App items take the width stored for their position; every other model spans the full row.
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            Integer span = spanWidths.get(position);
            return (span != null) ? span : getSpanCount();
        }
    };

    @Override
    public void buildModels(Object data, Object itemClickListener, Object settingsClickListener, Object isSystemBackground) {
        // Untyped entry point from the Epoxy base class. The casts require the arguments in this
        // order, and a null fourth argument fails when it is unboxed.
        buildModels((HomeData) data, (AppClickListener) itemClickListener, (SettingsClickListener) settingsClickListener, ((Boolean) isSystemBackground).booleanValue());
    }

    @Override
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    protected void buildModels(HomeData data, AppClickListener itemClickListener, SettingsClickListener settingsClickListener, boolean isSystemBackground) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(itemClickListener, "itemClickListener");
        Intrinsics.checkNotNullParameter(settingsClickListener, "settingsClickListener");
        // Cleared first because positions shift when isSystemBackground changes the number of
        // leading spacers; a stale entry would give a full-width row a single cell.
        spanWidths.clear();
        if (!isSystemBackground) {
            SpacerModel spacer = new SpacerModel();
            spacer.id("top-spacer");
            spacer.height(48);
            add(spacer);
        }
        SettingsBarModel settingsBar = new SettingsBarModel();
        settingsBar.id("settings-bar");
        settingsBar.theme(data.getTheme());
        settingsBar.clickListener(view -> settingsClickListener.onSettingsClick());
        add(settingsBar);
        if (!isSystemBackground) {
            SpacerModel spacer = new SpacerModel();
            spacer.id("top-spacer");
            spacer.height(72);
            add(spacer);
        }
        HomeHeaderModel header = new HomeHeaderModel();
        header.id("home-header");
        header.title(data.getTitle());
        header.subtitle(HomeHeaderDefaults.INSTANCE.getSubtitle());
        header.theme(data.getTheme());
        add(header);
        SpacerModel appListSpacer = new SpacerModel();
        appListSpacer.id("applist-spacer");
        appListSpacer.height(16);
        add(appListSpacer);

        // Example: with isSystemBackground false, five models come before the apps (spacer,
        // settings bar, spacer, header, applist spacer), so the first app sits at position 5; with
        // it true only three come before, so it sits at position 3.
        for (AppInfo appInfo : data.getApps()) {
            AppItemModel appItem = new AppItemModel();
            appItem.id(appInfo.getId());
            appItem.title(appInfo.getTitle());
            appItem.icon(appInfo.getIcon());
            appItem.theme(data.getTheme());
            // Each lambda captures its own appInfo, so a tap reports that app's package name.
            appItem.clickListener(view -> itemClickListener.onAppClick(appInfo.getPackageName()));
            add(appItem);
            // The count after add, minus one, is the position of the item just added.
            spanWidths.put(getModelCountBuiltSoFar() - 1, 1);
        }
        SpacerModel bottomSpacer = new SpacerModel();
        bottomSpacer.id("applist-spacer-bottom");
        bottomSpacer.height(32);
        add(bottomSpacer);
    }
}
