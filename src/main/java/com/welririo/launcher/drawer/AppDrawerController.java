/*
 * Turns a list of apps into a grid of epoxy models: a top spacer, then a '#' section for groups
 * whose key is null or fails the check against the A–Z CharRange, then one section for each
 * character taken from that range, made of a header, one model per app and a closing spacer. While
 * building, it records each section header's model position in sectionPositions. It also marks
 * each app model as one span wide in spanWidths, which spanSizeLookup reads so that headers and
 * spacers fill the whole row. Both maps are cleared at the start of each build, and
 * getPositionForSection answers from the last build.
 */
package com.welririo.launcher.drawer;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.airbnb.epoxy.Typed4EpoxyController;

import a8.HomeData;

import c8.AppClickListener;
import c8.AppInfo;

import d8.AppItemModel;

import j9.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import n9.CharRange;

import q9.StringsKt;

import w7.HeaderModel;
import w7.SpacerModel;

import w8.CharIterator;
import w8.CollectionsKt;

/**
 * Builds an epoxy controller with app buttons given the applications
 */
public final class AppDrawerController extends Typed4EpoxyController {
    /**
     * Maps a section character to the position of its header. A letter with no apps holds -1, and
     * '#' is present only when the combined section has apps.
     */
    private final Map<Character, Integer> sectionPositions = new LinkedHashMap<>();
    /**
     * Maps a model position to its span width; only app models get an entry, and it is always 1.
     */
    private final Map<Integer, Integer> spanWidths = new LinkedHashMap();
    /**
     * Kept in a field so click lambdas read the listener current at click time, not the one passed
     * to the build that created them.
     */
    private AppClickListener clickListener;
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override // androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
        public int getSpanSize(int i) {
            Integer num = (Integer) AppDrawerController.this.spanWidths.get(Integer.valueOf(i));
            // Positions with no entry (the top spacer, headers and section spacers) take
            // getSpanCount(), the full row. With 4 spans, for example, an app at position 2 gets 1
            // and the header at position 1 gets 4.
            return num != null ? num.intValue() : AppDrawerController.this.getSpanCount();
        }
    };

    @Override
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return this.spanSizeLookup;
    }

    /**
     * A letter with no apps returns -1 from the map. A character the last build never put in the
     * map falls back to the '#' header position, or to 0, the top spacer, when there is no '#'
     * section.
     */
    public final int getPositionForSection(char c) {
        Integer num = this.sectionPositions.get(Character.valueOf(c));
        return num != null ? num.intValue() : this.sectionPositions.getOrDefault('#', 0).intValue();
    }

    @Override
    public void buildModels(Object data, Object itemClickListener, Object params, Object z) {
        // Casts the untyped arguments: a wrong type throws ClassCastException, and a null fourth
        // argument throws NullPointerException on unboxing.
        buildModels((List) data, (AppClickListener) itemClickListener, (HomeData) params, ((Boolean) z).booleanValue());
    }

    protected void buildModels(List<? extends AppInfo> list, AppClickListener onClickListener, HomeData homeData, boolean z) {
        Intrinsics.e(list, "data");
        Intrinsics.e(onClickListener, "itemClickListener");
        Intrinsics.e(homeData, "params");

        // Clearing both maps before adding models keeps positions from an earlier build, made with
        // a different app list, from leaking into this one.
        this.clickListener = onClickListener;
        this.sectionPositions.clear();
        this.spanWidths.clear();

        // Apps are passed to CollectionsKt.i0 with a TitleComparator and the result is grouped,
        // and the LinkedHashMap keeps groups and their apps in the order of that result.
        List sorted = CollectionsKt.i0(list, new TitleComparator());
        Map groupBy = new LinkedHashMap();
        for (Object obj : sorted) {
            AppInfo appInfo = (AppInfo) obj;
            Character firstLetter = StringsKt.i0(appInfo.getTitle());
            // Keys are upper-cased so that 'a' and 'A' land in one group, and a null first letter
            // becomes the null key.
            Character firstUpper = firstLetter != null ? Character.toUpperCase(firstLetter) : null;
            Object obj2 = groupBy.get(firstUpper);
            if (obj2 == null) {
                obj2 = new ArrayList();
                groupBy.put(firstUpper, obj2);
            }
            ((List) obj2).add(obj);
        }

        CharRange intRange = new CharRange('A', 'Z');
        Iterable<Character> mutableKeys = groupBy.keySet();
        Collection arrayList = new ArrayList();
        Iterator it = mutableKeys.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Collects the null key and every key that fails intRange.k into the list that feeds
            // the '#' section.
            if (((Character) next) == null || !intRange.k(((Character) next).charValue())) {
                arrayList.add(next);
            }
        }
        // The '#' keys are ordered with SectionKeyComparator, and the combined section appends
        // each key's apps in that key order.
        List sortedKeys = CollectionsKt.i0((List) arrayList, new SectionKeyComparator());

        SpacerModel mainSpacer = new SpacerModel();
        mainSpacer.id("spacer-main");
        // Top spacer height is 32 when the flag is true and 164 otherwise. It is always the model
        // at position 0, so the first header sits at 1.
        mainSpacer.height(z ? 32 : 164);
        add(mainSpacer);

        // '#' is built before the letters, so its header, when present, is at position 1 and every
        // letter position shifts by the size of that section.
        buildModelsForCombinedSection(groupBy, sortedKeys, homeData);
        buildModelsForCategory(groupBy, intRange, homeData);
    }

    /**
     * Build section header and app models for given category (in this case only alphabet in latin A-Z)
     */
    private void buildModelsForCategory(Map<Character, ? extends List<? extends AppInfo>> map, CharRange intRange, HomeData homeData) {
        CharIterator charIterator = intRange.iterator();
        while (charIterator.hasNext()) {
            char next = charIterator.b();
            Character character = Character.valueOf(next);
            List list = (List) map.get(character);
            if (list == null) {
                list = CollectionsKt.g();
            }
            if (list.isEmpty()) {
                // Empty letters add no models but still get -1, so getPositionForSection can tell
                // an empty letter from a character it does not know.
                this.sectionPositions.put(character, -1);
            } else {
                // The header's position equals the count of models already added. For example, the
                // top spacer at 0 plus a '#' section with two apps (header, two apps, spacer at 1
                // to 4) puts the 'A' header at 5.
                this.sectionPositions.put(character, Integer.valueOf(this.getModelCountBuiltSoFar()));

                HeaderModel headerModel = new HeaderModel();
                headerModel.id("header-" + character);
                headerModel.title(String.valueOf(character));
                headerModel.style(homeData.getStyle());
                add(headerModel);

                Iterable iterable = list;
                for (Object obj : iterable) {
                    AppInfo appInfo = (AppInfo) obj;
                    AppItemModel appItemModel = new AppItemModel();
                    appItemModel.id(appInfo.getId());
                    appItemModel.title(appInfo.getTitle());
                    appItemModel.icon(appInfo.getIcon());
                    appItemModel.style(homeData.getStyle());
                    appItemModel.onClickListener(view -> {
                        AppClickListener appClickListener = this.clickListener;
                        if (appClickListener != null) {
                            appClickListener.onAppClick(appInfo.getTarget());
                        }
                    });
                    add(appItemModel);
                    // After add, the count minus one is the index of the app model just added,
                    // which gets span 1.
                    this.spanWidths.put(this.getModelCountBuiltSoFar() - 1, 1);
                }

                SpacerModel spacerModel = new SpacerModel();
                spacerModel.id("spacer-" + character);
                spacerModel.height(16);
                add(spacerModel);
            }
        }
    }

    /**
     * Builds section header and app models for given category (in this case '#')
     */
    private void buildModelsForCombinedSection(Map<Character, ? extends List<? extends AppInfo>> map, List<Character> sectionKeys, HomeData homeData) {
        ArrayList<AppInfo> combinedItems = new ArrayList<>();
        Iterator it = sectionKeys.iterator();
        while (it.hasNext()) {
            Character key = (Character) it.next();
            List list = (List) map.get(key);
            if (list == null) {
                list = CollectionsKt.g();
            }
            CollectionsKt.s(combinedItems, list);
        }
        if (!combinedItems.isEmpty()) {
            // '#' is put only when combined apps exist, so getPositionForSection falls back to 0
            // when there are none.
            this.sectionPositions.put('#', this.getModelCountBuiltSoFar());
            HeaderModel headerModel = new HeaderModel();
            headerModel.id("header-#");
            headerModel.title("#");
            headerModel.style(homeData.getStyle());
            add(headerModel);
            Iterable iterable = combinedItems;
            for (Object obj : iterable) {
                AppInfo appInfo = (AppInfo) obj;
                AppItemModel appItemModel = new AppItemModel();
                appItemModel.id(appInfo.getId());
                appItemModel.title(appInfo.getTitle());
                appItemModel.icon(appInfo.getIcon());
                appItemModel.style(homeData.getStyle());
                appItemModel.onClickListener(view -> {
                    AppClickListener clickListener = this.clickListener;
                    if (clickListener != null) {
                        clickListener.onAppClick(appInfo.getTarget());
                    }
                });
                add(appItemModel);
                this.spanWidths.put(this.getModelCountBuiltSoFar() - 1, 1);
            }
            SpacerModel spacerModel = new SpacerModel();
            spacerModel.id("spacer-#");
            spacerModel.height(16);
            add(spacerModel);
        }
    }

}
