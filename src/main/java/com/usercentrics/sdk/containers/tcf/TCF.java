/*
 * Builds the two-layer TCF consent screen inside a coordinator layout and switches between its
 * layers. The screen has a header, a bottom button bar, and either the first-layer view or the
 * tabbed second-layer view. The constructor starts on the first layer. Later, updateLayer clears
 * the header and bottom bar, rebuilds them from TCFGlobalState for the new layer, and swaps the
 * content views. The header links and bottom buttons call updateLayer themselves. Toggles in both
 * layers go through addUserDecision into servicesUpdates, and saveConsents sends that list
 * together with TCF decisions read from the global purposes, special features and vendors.
 */
package com.usercentrics.sdk.containers.tcf;

import android.content.Context;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.usercentrics.sdk.containers.BottomContainer;
import com.usercentrics.sdk.containers.HeaderContainer;
import com.usercentrics.sdk.controllers.ConsentHandlers;
import com.usercentrics.sdk.controllers.ViewHandlers;
import com.usercentrics.sdk.models.common.UserDecision;
import com.usercentrics.sdk.models.settings.Label;
import com.usercentrics.sdk.services.tcf.TCF_DECISION_UI_LAYER;
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisionOnPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisionOnSpecialFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisionOnVendor;
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;
import com.usercentrics.sdk.utils.CommonUtilsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class TCF {
  private CoordinatorLayout coordinator;
  private HeaderContainer headerContainer;
  private BottomContainer bottomContainer;
  private NestedScrollView purposesTabContainer;
  private NestedScrollView vendorsTabContainer;
  private Context context;
  private ViewHandlers viewHandlers;
  private ConsentHandlers consentHandlers;
  private TCF_DECISION_UI_LAYER currentLayer;
  private TCFFirstLayer firstLayer;
  private TCFSecondLayer secondLayer;
  private TCFTabsHelper tcfTabs;
  /**
   * Tab index, 1 or 2, passed to the tabs header and to TCFSecondLayer. Layer switches keep it, so
   * reopening the second layer from a bottom button shows the tab chosen last.
   */
  private int secondLayerCurrentTab = 1;
  /**
   * Pending per-service decisions built by addUserDecision. updateLayer does not touch this list,
   * so toggles made in either layer survive switching between them.
   */
  private List<UserDecision> servicesUpdates = new ArrayList<>();

  public TCF(Context context, CoordinatorLayout coordinator, HeaderContainer headerContainer,
      BottomContainer bottomContainer, ConsentHandlers consentHandlers, ViewHandlers viewHandlers) {
    // currentLayer must be set before the three builders run, because createBottomContainer and
    // createHeader both branch on it.
    this.currentLayer = TCF_DECISION_UI_LAYER.FIRST_LAYER;
    this.context = context;
    this.coordinator = coordinator;
    this.headerContainer = headerContainer;
    this.bottomContainer = bottomContainer;
    this.consentHandlers = consentHandlers;
    this.viewHandlers = viewHandlers;
    createBottomContainer();
    createHeader();
    createFirstLayer();
  }

  private void createFirstLayer() {
    // The first layer reports each toggle as a service id and a consent flag, which go into the
    // pending list.
    firstLayer = new TCFFirstLayer(context, coordinator, new Function2<String, Boolean, Unit>() {
      @Override
      public Unit invoke(String id, Boolean hasConsent) {
        addUserDecision(id, hasConsent);
        return Unit.INSTANCE;
      }
    });
  }

  private void createBottomContainer() {
    // When the first layer hides toggles, the save slot opens settings instead. With hideToggles
    // true on FIRST_LAYER it shows the manage-settings label; in every other case it shows the
    // save label.
    Label saveLabel = (TCFGlobalState.Companion.getTcfUI().getFirstLayer().getHideToggles() && currentLayer == TCF_DECISION_UI_LAYER.FIRST_LAYER) ? TCFGlobalState.Companion.getTcfUI().getButtons().getManageSettings() : TCFGlobalState.Companion.getTcfUI().getButtons().getSave();

    List<Button> topButtons = CommonUtilsKt.getTopButtons(context, true, null,
        TCFGlobalState.Companion.getTcfUI().getButtons(),
        new Function0<Unit>() {
          @Override
          public Unit invoke() {
            // Accept-all gets the layer the user is on and two empty callbacks, so nothing in this
            // class reacts when it finishes.
            consentHandlers.getAcceptAllServices().invoke(currentLayer, new Function0<Unit>() {
              @Override
              public Unit invoke() {
                return Unit.INSTANCE;
              }
            }, new Function0<Unit>() {
              @Override
              public Unit invoke() {
                return Unit.INSTANCE;
              }
            });
            return Unit.INSTANCE;
          }
        },
        new Function0<Unit>() {
          @Override
          public Unit invoke() {
            consentHandlers.getDenyAllServices().invoke(currentLayer, new Function0<Unit>() {
              @Override
              public Unit invoke() {
                return Unit.INSTANCE;
              }
            }, new Function0<Unit>() {
              @Override
              public Unit invoke() {
                return Unit.INSTANCE;
              }
            });
            return Unit.INSTANCE;
          }
        },
        saveLabel.getLabel(),
        new Function0<Unit>() {
          @Override
          public Unit invoke() {
            // This check runs at click time and reads currentLayer then. It repeats the saveLabel
            // rule, so the button's action matches its label. The bar is rebuilt on every layer
            // change anyway.
            if (TCFGlobalState.Companion.getTcfUI().getFirstLayer().getHideToggles() && currentLayer == TCF_DECISION_UI_LAYER.FIRST_LAYER) {
              updateLayer(TCF_DECISION_UI_LAYER.SECOND_LAYER);
            } else {
              saveConsents();
              viewHandlers.getDismissView().invoke();
            }
            return Unit.INSTANCE;
          }
        }, viewHandlers.getDismissView());

    // Only when deny-all is enabled is an extra bottom button added below the top buttons. On the
    // first layer with hidden toggles it opens the second layer; otherwise it saves and dismisses,
    // like the save button.
    if (TCFGlobalState.Companion.getTcfUI().getButtons().getDenyAll().isEnabled()) {
      bottomContainer.createTopButtons(topButtons);

      if (TCFGlobalState.Companion.getTcfUI().getFirstLayer().getHideToggles() && currentLayer == TCF_DECISION_UI_LAYER.FIRST_LAYER) {
        bottomContainer.createBottomButton(
            TCFGlobalState.Companion.getTcfUI().getButtons().getManageSettings().getLabel(),
            new Function0<Unit>() {
              @Override
              public Unit invoke() {
                updateLayer(TCF_DECISION_UI_LAYER.SECOND_LAYER);
                return Unit.INSTANCE;
              }
            });
      } else {
        bottomContainer.createBottomButton(
            TCFGlobalState.Companion.getTcfUI().getButtons().getSave().getLabel(),
            new Function0<Unit>() {
              @Override
              public Unit invoke() {
                saveConsents();
                viewHandlers.getDismissView().invoke();
                return Unit.INSTANCE;
              }
            });
      }
    } else {
      bottomContainer.createTopButtons(topButtons);
    }
    // The powered-by row is added last, below the buttons, and only when the settings enable it.
    if (TCFGlobalState.Companion.getTcfUI().getPoweredBy().isEnabled()) {
      bottomContainer.createPoweredBy(TCFGlobalState.Companion.getTcfUI().getPoweredBy());
    }
  }

  private void createHeader() {
    String languageFlag = "";
    switch (currentLayer) {
      case FIRST_LAYER: {
        // The first layer has no tab strip, so the sticky header height is 0. The second layer
        // uses 50 to make room for the tabs header that updateLayer adds.
        headerContainer.updateStickyHeight(0);
        // A null back action here means the first layer offers no way back. Language changes are
        // passed straight to the view handlers.
        headerContainer.createHeaderView(TCFGlobalState.Companion.getTcfUI(), null, new Function1<String, Unit>() {
          @Override
          public Unit invoke(String lang) {
            viewHandlers.getUpdateLanguage().invoke(lang);
            return Unit.INSTANCE;
          }
        });
        headerContainer.createTitle(TCFGlobalState.Companion.getTcfUI().getFirstLayer().getTitle());
        // Only the first layer passes the app-layer note and takes the default variant of its
        // description.
        headerContainer.createDescription(null, TCFGlobalState.Companion.getTcfUI().getFirstLayer().getDescription().getDefault(), languageFlag, TCFGlobalState.Companion.getTcfUI().getFirstLayer().getAppLayerNoteResurface());

        List<Pair<String, String>> urls = CommonUtilsKt.getHeaderLinks(TCFGlobalState.Companion.getTcfUI().getLinks());

        // Link rows are created only when getHeaderLinks returns entries, so an empty links
        // setting leaves no padded empty row.
        if (!urls.isEmpty()) {
          headerContainer.createLinks(urls);
          headerContainer.getLinksContainer().updatePadding(16, 0, 16, 8);
        }

        // The TCF links for manage settings and the vendor tab are added on the first layer
        // whatever the settings say. They are the main way into the second layer.
        List<Pair<String, Function0<Unit>>> tcfLinks = getTCFLinks();

        headerContainer.createTCFLinks(tcfLinks);
        headerContainer.getTcfLinksContainer().updatePadding(16, 8, 16, 8);
        break;
      }
      case SECOND_LAYER: {
        headerContainer.updateStickyHeight(50);
        // On the second layer the header's back action returns to the first layer through
        // updateLayer. That call rebuilds the header, bottom bar and content.
        headerContainer.createHeaderView(TCFGlobalState.Companion.getTcfUI(), new Function0<Unit>() {
          @Override
          public Unit invoke() {
            updateLayer(TCF_DECISION_UI_LAYER.FIRST_LAYER);
            return Unit.INSTANCE;
          }
        }, new Function1<String, Unit>() {
          @Override
          public Unit invoke(String lang) {
            viewHandlers.getUpdateLanguage().invoke(lang);
            return Unit.INSTANCE;
          }
        });
        headerContainer.createTitle(TCFGlobalState.Companion.getTcfUI().getSecondLayer().getTitle());
        headerContainer.createDescription(null, TCFGlobalState.Companion.getTcfUI().getSecondLayer().getDescription(), languageFlag, null);

        List<Pair<String, String>> urls = CommonUtilsKt.getHeaderLinks(TCFGlobalState.Companion.getTcfUI().getLinks());

        if (!urls.isEmpty()) {
          headerContainer.createLinks(urls);
          headerContainer.getLinksContainer().updatePadding(16, 0, 16, 8);
        }
        break;
      }
    }
  }

  private void createSecondLayer() {
    // The second layer is built with the current tab index and the same toggle callback as the
    // first layer, so decisions from both layers go into one shared list.
    secondLayer = new TCFSecondLayer(context, coordinator, headerContainer, TCFGlobalState.Companion.getControllerId(), secondLayerCurrentTab, new Function2<String, Boolean, Unit>() {
      @Override
      public Unit invoke(String id, Boolean hasConsent) {
        addUserDecision(id, hasConsent);
        return Unit.INSTANCE;
      }
    });
    // The tab containers are kept so a later updateLayer can remove them from the coordinator
    // before building new ones.
    purposesTabContainer = secondLayer.getTab1Container();
    vendorsTabContainer = secondLayer.getTab2Container();
  }

  /**
   * TCF decisions are read from the current consent and legitimate-interest values on
   * TCFGlobalState's data, not from servicesUpdates. Only service decisions come from the pending
   * list.
   */
  private void saveConsents() {
    List<TCFUserDecisionOnPurpose> purposeUpdates = new ArrayList<>();
    List<TCFUserDecisionOnSpecialFeature> specialFeaturesUpdates = new ArrayList<>();
    List<TCFUserDecisionOnVendor> vendorsUpdates = new ArrayList<>();

    for (TCFPurpose purpose : TCFGlobalState.Companion.getTcfData().getPurposes()) {
      purposeUpdates.add(new TCFUserDecisionOnPurpose(purpose.getId(), purpose.getConsent(), purpose.getLegitimateInterestConsent()));
    }

    for (TCFSpecialFeature specialFeature : TCFGlobalState.Companion.getTcfData().getSpecialFeatures()) {
      specialFeaturesUpdates.add(new TCFUserDecisionOnSpecialFeature(specialFeature.getId(), specialFeature.getConsent()));
    }

    for (TCFVendor vendor : TCFGlobalState.Companion.getTcfData().getVendors()) {
      vendorsUpdates.add(new TCFUserDecisionOnVendor(vendor.getId(), vendor.getConsent(), vendor.getLegitimateInterestConsent()));
    }

    TCFUserDecisions tcfUserDecision = new TCFUserDecisions(purposeUpdates, specialFeaturesUpdates, vendorsUpdates);

    // The update handler gets the active layer, the pending service decisions and the TCF decision
    // snapshot. Both completion callbacks are empty.
    consentHandlers.getUpdateServices().invoke(currentLayer, servicesUpdates, tcfUserDecision, new Function0<Unit>() {
      @Override
      public Unit invoke() {
        return Unit.INSTANCE;
      }
    }, new Function0<Unit>() {
      @Override
      public Unit invoke() {
        return Unit.INSTANCE;
      }
    });
  }

  // Toggling a service that already has a pending decision cancels that decision.
  private void addUserDecision(String dpsID, boolean hasConsent) {
    // Worked example: toggling service A on gives [A:true]. Toggling A again removes that entry
    // and leaves [], whatever hasConsent the second call carries.
    UserDecision dpsUpdate = null;
    for (UserDecision it : servicesUpdates) {
      // Intrinsics.areEqual compares null-safely, so a null id matches an earlier null id instead
      // of throwing.
      if (Intrinsics.areEqual(it.getServiceId(), dpsID)) {
        dpsUpdate = it;
        break;
      }
    }
    if (dpsUpdate != null) {
      servicesUpdates.remove(dpsUpdate);
    } else {
      servicesUpdates.add(new UserDecision(dpsID, hasConsent));
    }
  }

  /**
   * Each link sets secondLayerCurrentTab before switching layers, because createTabsHeader and
   * createSecondLayer read it during the switch. Manage settings opens tab 1 (purposes) and the
   * vendor link opens tab 2 (vendors).
   */
  private List<Pair<String, Function0<Unit>>> getTCFLinks() {
    return CollectionsKt.listOf(new Pair<String, Function0<Unit>>(TCFGlobalState.Companion.getTcfUI().getButtons().getManageSettings().getLabel(), new Function0<Unit>() {
      @Override
      public Unit invoke() {
        secondLayerCurrentTab = 1;
        updateLayer(TCF_DECISION_UI_LAYER.SECOND_LAYER);
        return Unit.INSTANCE;
      }
    }), new Pair<String, Function0<Unit>>(TCFGlobalState.Companion.getTcfUI().getButtons().getShowVendorTab().getLabel(), new Function0<Unit>() {
      @Override
      public Unit invoke() {
        secondLayerCurrentTab = 2;
        updateLayer(TCF_DECISION_UI_LAYER.SECOND_LAYER);
        return Unit.INSTANCE;
      }
    }));
  }

  public final BottomContainer getBottomContainer() {
    return bottomContainer;
  }

  public final ConsentHandlers getConsentHandlers() {
    return consentHandlers;
  }

  public final Context getContext() {
    return context;
  }

  public final CoordinatorLayout getCoordinator() {
    return coordinator;
  }

  public final TCF_DECISION_UI_LAYER getCurrentLayer() {
    return currentLayer;
  }

  public final HeaderContainer getHeaderContainer() {
    return headerContainer;
  }

  public final ViewHandlers getViewHandlers() {
    return viewHandlers;
  }

  public final void setBottomContainer(BottomContainer bottomContainer) {
    this.bottomContainer = bottomContainer;
  }

  public final void setConsentHandlers(ConsentHandlers consentHandlers) {
    this.consentHandlers = consentHandlers;
  }

  public final void setContext(Context context) {
    this.context = context;
  }

  public final void setCoordinator(CoordinatorLayout coordinator) {
    this.coordinator = coordinator;
  }

  /**
   * Only the field changes; nothing on screen is rebuilt until updateUI or updateLayer runs.
   */
  public final void setCurrentLayer(TCF_DECISION_UI_LAYER currentLayer) {
    this.currentLayer = currentLayer;
  }

  public final void setHeaderContainer(HeaderContainer headerContainer) {
    this.headerContainer = headerContainer;
  }

  public final void setViewHandlers(ViewHandlers viewHandlers) {
    this.viewHandlers = viewHandlers;
  }

  public final void updateLayer(TCF_DECISION_UI_LAYER layer) {
    // Set first, because createHeader and createBottomContainer read currentLayer to decide what
    // to build.
    currentLayer = layer;

    // Each container is emptied before it is rebuilt. Without this, every layer switch would stack
    // another header and button set on top of the old ones.
    headerContainer.getContainer().removeAllViews();
    createHeader();

    bottomContainer.getContainer().removeAllViews();
    createBottomContainer();

    switch (layer) {
      case FIRST_LAYER: {
        // Going back clears both the first-layer view and any second-layer tab views, then builds
        // a new first layer, so its view starts afresh.
        coordinator.removeView(firstLayer != null ? firstLayer.getContainer() : null);
        firstLayer = null;
        coordinator.removeView(purposesTabContainer);
        coordinator.removeView(vendorsTabContainer);
        createFirstLayer();
        break;
      }
      case SECOND_LAYER: {
        // The tab strip is added to the just-rebuilt header using the selected tab and the
        // purposes and vendors tab labels.
        headerContainer.createTabsHeader(secondLayerCurrentTab, TCFGlobalState.Companion.getTcfUI().getSecondLayer().getTabs().getPurposes().getLabel(), TCFGlobalState.Companion.getTcfUI().getSecondLayer().getTabs().getVendors().getLabel());
        coordinator.removeView(purposesTabContainer);
        coordinator.removeView(vendorsTabContainer);
        purposesTabContainer = null;
        vendorsTabContainer = null;
        secondLayer = null;
        // The first-layer view is removed from the coordinator but the firstLayer reference is
        // kept. The old tab containers are dropped first and createSecondLayer sets them again.
        coordinator.removeView(firstLayer != null ? firstLayer.getContainer() : null);
        createSecondLayer();
        break;
      }
    }
  }

  /**
   * Rebuilds the header, bottom bar and content for the layer already shown. Each builder reads
   * TCFGlobalState again, so changed settings or labels appear on screen.
   */
  public final void updateUI() {
    updateLayer(this.currentLayer);
  }
}
