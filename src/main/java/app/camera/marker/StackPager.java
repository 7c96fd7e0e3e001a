/*
 * Pages through one ChildGroupLayer per stack id and keeps the script side told which page is
 * current. The constructor builds, on the main thread, either a horizontal ViewPager or, for
 * supportVersion 1, a vertically dragged legacy pager; request then builds and registers a layer
 * for each stack and refreshes the adapter. Page changes go from the pager listeners into
 * pendingIndex and selectedIndex, and out as beforeLayerChange, a MARKER event and a "states"
 * progress sync, with afterLayerChange when the horizontal pager comes to rest. attach, resume and
 * detach start and stop the page layers, and gestures left unhandled are passed up to enclosing
 * GestureTransformLayout parents.
 */
package app.camera.marker;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.animation.property.SynchroPropertyUpdater;
import org.jdeferred.Promise;
import app.scene.core.Element;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.text.ScriptBuilder;
import app.trigger.api.SyncableTrigger;
import app.ui.pager.PagerAdapterBase;
import app.ui.pager.StackViewPagerBase;

public class StackPager
  extends ChildGroupLayer
  implements SyncableTrigger
{
  /**
   * Page last reported by a page listener. Selections equal to it are ignored, and
   * afterLayerChange announces it once scrolling stops.
   */
  public int pendingIndex;
  /**
   * Last scroll state seen, so that only real state changes are acted on.
   */
  public int scrollState;
  /**
   * Page treated as current; it drives MARKER events and progress. Before ready, it only stores
   * the wanted page for attach or resume to apply.
   */
  public int selectedIndex = 0;
  /**
   * Page last announced by afterLayerChange. detach sets it to -1 so that the next rest announces
   * again, even on page 0.
   */
  public int settledIndex;
  /**
   * The constructor creates only one of the two pagers, chosen by supportVersion; the other stays
   * null.
   */
  public LegacyStackPager legacyPager = null;
  public StackViewPager stackPager = null;
  public SynchroPropertyUpdater syncable = null;
  /**
   * Stack ids in the order request received them; adapter positions index into this list.
   */
  public ArrayList<String> stackIds = new ArrayList();

  /**
   * The pager is built and added at once when on the main thread and posted otherwise, so both
   * pager fields stay null until that task runs.
   */
  public StackPager(Context context, final int supportVersion) {
    super(context);
    this.scrollState = 0;
    this.pendingIndex = 0;
    this.settledIndex = 0;
    Runnable local = new Runnable()
    {
      @Override
      public void run() {
        // 1 selects the vertically dragged pager
        if (supportVersion != 1)
        {
          StackPager.this.stackPager = new StackPager.StackViewPager(StackPager.this);
          StackPager.this.stackPager.setAdapter(new StackPager.StackPagerAdapter());
        }
        else
        {
          StackPager.this.legacyPager = new StackPager.LegacyStackPager(StackPager.this);
          StackPager.this.legacyPager.setAdapter(new StackPager.LegacyStackAdapter());
        }
        if (supportVersion != 1)
          StackPager.this.addView(StackPager.this.stackPager);
        else
          StackPager.this.addView(StackPager.this.legacyPager);
        StackPager.this.runOnEvent("forceGestureDetection", null);
      }
    };
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
      local.run();
    else
      post(local);
  }

  @Override
  public Promise request(JsCallback manager, String id, HashMap data)
  {
    this.proxyId = id;
    this.data = data;
    this.manager = manager;
    // data must hold a "stacks" list of string ids; each id gets a layer built and registered
    // before the adapter is notified.
    ArrayList stacks = (ArrayList)data.get("stacks");
    Iterator key = stacks.iterator();
    while (key.hasNext()) {
      String stackId = (String)key.next();
      createStackView(stackId);
      this.stackIds.add(stackId);
    }
    // If construction was posted and has not yet run, there is no pager to notify; its adapter
    // reads stackIds once it is set.
    if (this.stackPager != null)
    {
      this.stackPager.getAdapter().notifyDataSetChanged();
    }
    else if (this.legacyPager != null)
    {
      this.legacyPager.getAdapter().dataSetObservable.notifyChanged();
    }
    return null;
  }

  public final ChildGroupLayer createStackView(String stackId)
  {
    HashMap foo = new HashMap();
    // Child ids are found in two steps: stacksMapping maps the stack id to a name, and
    // stacksFlatChildIds maps that name to the list passed on as flat_child_ids.
    foo.put("flat_child_ids", ((HashMap)this.data.get("stacksFlatChildIds")).get(((HashMap)this.data.get("stacksMapping")).get(stackId)));
    ChildGroupLayer stackView = new ChildGroupLayer(getContext());
    // The layer is requested and then registered under its stack id, which is how the adapters
    // find it again through getViewProxy.
    stackView.request(this.manager, stackId, foo);
    ((ViewProxyManager)this.manager).registerViewProxy(stackId, stackView);
    return stackView;
  }

  /**
   * When ready, it only moves the pager and leaves selectedIndex for the page listener to update;
   * before ready, it only records the index. A request equal to selectedIndex does nothing, which
   * is why attach and resume set the field to zero first.
   */
  public void selectIndex(Number i, boolean animate)
  {
    int newIndex = i.intValue();
    if (this.ready)
    {
      if (this.selectedIndex != newIndex)
      {
        if (this.stackPager != null)
          this.stackPager.setCurrentItem(newIndex, animate);
        if (this.legacyPager != null)
          this.legacyPager.setCurrentItem(newIndex, animate);
      }
    }
    else
    {
      this.selectedIndex = newIndex;
    }
  }

  /**
   * Looks up the marker id at index in data's stacksOrder list, sends it as a MARKER event, then
   * re-syncs the states progress without forcing.
   */
  public final void sendMarkerEvent(int index) {
    String markerId = (String)((ArrayList)this.data.get("stacksOrder")).get(index);
    ((ViewProxyManager)this.manager).evaluateScript(ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), proxyId, "', 'MARKER', ['", markerId, "'])"), null);
    pushProgress(false, false);
  }

  @Override
  public void resume() {
    super.resume();
    // Zeroing selectedIndex first makes selectIndex see a change, so the pager really moves to the
    // stored index. At index 0, or at the page already shown, only the marker event is sent.
    int shownIndex = this.stackPager != null ? this.stackPager.getCurrentItem() : (this.legacyPager != null ? this.legacyPager.getCurrentItem() : -1);
    if ((this.running) && (this.selectedIndex != 0) && (shownIndex != this.selectedIndex))
    {
      // The index is copied before the field is zeroed, or the target would be lost.
      int index = this.selectedIndex;
      this.selectedIndex = 0;
      setDefaultIndex(Integer.valueOf(index));
    }
    else if (this.running)
    {
      sendMarkerEvent(this.selectedIndex);
    }
  }

  /**
   * Creates the property updater on first use and reuses it after that.
   */
  @Override
  public SynchroPropertyUpdater getSyncable()
  {
    if (this.syncable == null) {
      this.syncable = new SynchroPropertyUpdater(this);
    }
    return this.syncable;
  }

  @Override
  public boolean pushProgress(boolean forceSync, boolean forceUpdate)
  {
    boolean filled = false;
    // Maps selectedIndex onto 0 to 100 across the stacks: with 5 stacks, index 2 gives 2*100/4 =
    // 50.0. With one stack or none, nothing is applied and false is returned.
    int size = ((ArrayList)this.data.get("stacks")).size();
    if (size > 1)
    {
      float progress = (float) (this.selectedIndex * 100) / (size - 1);
      filled = getSyncable().applyProperty("states", progress, forceSync, forceUpdate);
    }

    return filled;
  }

  /**
   * A double tap this layer leaves unhandled is offered to each enclosing GestureTransformLayout,
   * nearest first, until one takes it. The return value still reports only this layer's own
   * result.
   */
  @Override
  public boolean onDoubleTap(MotionEvent event) {
    boolean handled = super.onDoubleTap(event);
    if (!handled) {
      for (ViewParent p = getParent(); p != null; p = p.getParent())
      {
        if (((p instanceof GestureTransformLayout)) && (((GestureTransformLayout)p).onDoubleTap(event)))
          break;
      }
    }
    return handled;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // A fling missing its start or end event is dropped and reported as unhandled; otherwise it
    // falls back to the parents as onDoubleTap does.
    if ((e1 != null) && (e2 != null))
    {
      boolean handled = super.onFling(e1, e2, velocityX, velocityY);
      if (!handled) {
        for (ViewParent p = getParent(); p != null; p = p.getParent())
        {
          if (((p instanceof GestureTransformLayout)) && (((GestureTransformLayout)p).onFling(e1, e2, velocityX, velocityY)))
            break;
        }
      }
      return handled;
    }
    return false;
  }

  /**
   * Same parent fallback as onDoubleTap.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent event) {
    boolean handled = super.onSingleTapConfirmed(event);
    if (!handled) {
      for (ViewParent p = getParent(); p != null; p = p.getParent())
      {
        if (((p instanceof GestureTransformLayout)) && (((GestureTransformLayout)p).onSingleTapConfirmed(event)))
          break;
      }
    }
    return handled;
  }

  /**
   * Same parent fallback as onDoubleTap.
   */
  @Override
  public boolean onSingleTapUp(MotionEvent event) {
    boolean handled = super.onSingleTapUp(event);
    if (!handled) {
      for (ViewParent p = getParent(); p != null; p = p.getParent())
      {
        if (((p instanceof GestureTransformLayout)) && (((GestureTransformLayout)p).onSingleTapUp(event)))
          break;
      }
    }
    return handled;
  }

  @Override
  public void detach()
  {
    // Runs on the main thread, and is posted otherwise. Running page layers are detached first,
    // then the running flag and scroll tracking are reset.
    Runnable startTask = new Runnable()
    {
      @Override
      public void run() {
        ViewGroup viewPager = StackPager.this.stackPager != null ? StackPager.this.stackPager : StackPager.this.legacyPager;
        int id = 0; for (int count = viewPager.getChildCount(); id < count; id++) {
          View v = viewPager.getChildAt(id);
          // Only pages that are GestureTransformLayouts and are still running are detached.
          if (((v instanceof GestureTransformLayout)) && (((GestureTransformLayout)v).running))
            ((GestureTransformLayout)v).detach();
        }
        StackPager.this.running = false;
        StackPager.this.scrollState = 0;
        StackPager.this.pendingIndex = 0;
        StackPager.this.settledIndex = -1;
      }
    };
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
      startTask.run();
    else
      post(startTask);
  }

  /**
   * Calls selectIndex without animation; attach and resume restore the remembered page through it.
   */
  public void setDefaultIndex(Number value)
  {
    selectIndex(value, false);
  }

  /**
   * Swiping needs both this flag and interaction to be enabled, as each pager's isSwipeAllowed
   * checks.
   */
  public void setIsUserScroll(Boolean val)
  {
    if (this.stackPager != null)
      this.stackPager.userScrollEnabled = val.booleanValue();
    if (this.legacyPager != null)
      this.legacyPager.userScrollEnabled = val.booleanValue();
  }

  /**
   * This also gates onInterceptTouchEvent, so with interaction off the pager neither intercepts
   * nor swipes.
   */
  @Override
  public void setUserInteraction(Boolean val)
  {
    super.setUserInteraction(val);

    if (this.stackPager != null)
      this.stackPager.interactionEnabled = val.booleanValue();
    if (this.legacyPager != null)
      this.legacyPager.interactionEnabled = val.booleanValue();
  }

  /**
   * Starts the scheduleAttach results of unattached Element pages and marks the pager running. It
   * gives the pager back an adapter if it has none, and once ready re-applies the remembered index.
   */
  @Override
  public void attach()
  {
    // Requires a pager to exist; the loop uses whichever one was built.
    ViewGroup viewPager = this.stackPager != null ? this.stackPager : this.legacyPager;
    // Read on entry, because the restore below zeroes selectedIndex before moving to this page.
    int indexToSet = this.selectedIndex;
    ArrayList<Promise> animationQueue = new ArrayList<>();
    int id = 0; for (int count = viewPager.getChildCount(); id < count; id++) {
      View v = viewPager.getChildAt(id);
      if (((v instanceof Element)) && (!((Element)v).isAttached())) {
        Promise animation = ((Element)v).scheduleAttach(this.updateMode);
        animationQueue.add(animation);
      }
    }
    startAnimations(animationQueue);

    this.running = true;
    if ((this.stackPager != null) && (this.stackPager.getAdapter() == null)) {
      this.stackPager.setAdapter(new StackPagerAdapter());
    }
    else if ((this.legacyPager != null) && (this.legacyPager.getAdapter() == null)) {
      this.legacyPager.setAdapter(new LegacyStackAdapter());
    }
    if (this.ready) {
      int shownIndex = this.stackPager != null ? this.stackPager.getCurrentItem() : this.legacyPager.getCurrentItem();
      // Same reset-to-0 step as resume, so selectIndex sees a change. A page already shown gets no
      // selection callback, so it is only announced.
      if ((this.selectedIndex != 0) && (shownIndex != indexToSet)) {
        this.selectedIndex = 0;
        setDefaultIndex(Integer.valueOf(indexToSet));
      }
      else
      {
        // Recording the shown page as pending makes a later onPageSelected for it do nothing, so
        // only this MARKER event announces it.
        this.pendingIndex = this.selectedIndex;
        sendMarkerEvent(this.selectedIndex);
      }
    }
  }

  @Override
  public void reportValue(String name, float value, boolean isViewPagerMoving) {
    getSyncable().pending = true;
    ArrayList stacks = (ArrayList)this.data.get("stacks");
    int index = stacks.size();
    // Clamps value to 0..100 and maps it onto a page: with 4 stacks, 60 gives floor(60*4/100) = 2,
    // while 100 gives 4, which is clamped to the last index 3.
    int falbackValue = (int) Math.max(Math.min(Math.floor(Math.max(Math.min(value, 100.0F), 0.0F) * index / 100.0F), index - 1), 0.0);
    // Only a different page starts an animated selection.
    if (this.selectedIndex != falbackValue)
      selectIndex(Integer.valueOf(falbackValue), true);
  }

  /**
   * Adapter for the vertical pager. Page creation is delegated to StackPagerAdapter, and teardown
   * matches its destroyItem.
   */
  public class LegacyStackAdapter extends PagerAdapterBase
  {
    private LegacyStackAdapter()
    {
    }

    /**
     * Same teardown as StackPagerAdapter.destroyItem.
     */
    @Override
    public void destroyItem(final ViewGroup container, int position, Object object)
    {
      final String stackId = StackPager.this.stackIds.get(position);
      final ChildGroupLayer stackView = (ChildGroupLayer)((ViewProxyManager)StackPager.this.manager).getViewProxy(stackId);
      if (stackView != null) {
        stackView.detach();
        Runnable removeTask = new Runnable()
        {
          @Override
          public void run() {
            container.removeView(stackView);
          }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
          removeTask.run();
        else
          container.post(removeTask);
      }
      String stackName = (String)((HashMap)StackPager.this.data.get("stacksMapping")).get(stackId);
      ((ViewProxyManager)StackPager.this.manager).evaluateScript(ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerFunction('"), StackPager.this.proxyId, "', 'clearStack', ['", stackName, "'])"), null);
    }

    @Override
    public int getCount()
    {
      return StackPager.this.stackIds.size();
    }

    /**
     * Same page set-up as the horizontal adapter.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      return new StackPagerAdapter().instantiateItem(container, position);
    }
  }

  /**
   * Vertically paged pager whose touch handling decides, for each gesture, whether the enclosing
   * parent may intercept events.
   */
  public class LegacyStackPager extends StackViewPagerBase
  {
    public GestureTransformLayout parentView = null;
    public boolean userScrollEnabled = true;
    public boolean interactionEnabled = true;
    public boolean dragging = false;
    public float touchStartX = 0.0F;
    public float touchStartY = 0.0F;
    /**
     * Set on each ACTION_UP. The hold lapses once more than 500 ms have passed, but that is only
     * checked on the next touch event.
     */
    public long lastReleaseTime = System.currentTimeMillis();
    public boolean releaseHold = false;

    public LegacyStackPager(GestureTransformLayout parentView)
    {
      super(parentView.getContext());
      this.parentView = parentView;
      setOverScrollMode(OVER_SCROLL_NEVER);
      setOnPageChangeListener(new LegacyPageListener());
    }
    /**
     * With interaction off the pager never intercepts, leaving touches to its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      return (this.interactionEnabled) && (super.onInterceptTouchEvent(event));
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      if (!isSwipeAllowed()) {
        return false;
      }
      // Axis lock: DOWN records the start point, and each MOVE claims the drag once vertical
      // travel beats horizontal. For example, a move from (100,100) to (110,140) gives 40 > 10, so
      // the drag is claimed.
      if (!this.dragging) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
          this.dragging = false;
          this.touchStartX = ev.getX();
          this.touchStartY = ev.getY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
          this.dragging = (Math.abs(ev.getY() - this.touchStartY) > Math.abs(ev.getX() - this.touchStartX));
        }
      }
      // the parent stays blocked for a short time after a release
      if ((this.releaseHold) && (System.currentTimeMillis() - this.lastReleaseTime > 500L)) {
        this.releaseHold = false;
      }
      // On the first page moving down, or on the last page moving up, there is no page to go to.
      // The claim and the hold are dropped so the parent may take over.
      if ((ev.getAction() != MotionEvent.ACTION_DOWN) && (
        ((getCurrentItem() == 0) && (this.touchStartY < ev.getY())) || ((getCurrentItem() == StackPager.this.stackIds.size() - 1) && (ev.getY() < this.touchStartY)))) {
        this.dragging = false;
        this.releaseHold = false;
      }
      if (ev.getAction() == MotionEvent.ACTION_UP) {
        this.releaseHold = true;
        this.lastReleaseTime = System.currentTimeMillis();
        this.dragging = false;
      }
      // The parent is blocked from intercepting while dragging or within the hold, yet still gets
      // every event through onTouchEvent.
      this.parentView.requestDisallowInterceptTouchEvent((this.dragging) || (this.releaseHold));
      this.parentView.onTouchEvent(ev);
      return super.onTouchEvent(ev);
    }

    public boolean isSwipeAllowed() {
      return (this.userScrollEnabled) && (this.interactionEnabled);
    }

    public class LegacyPageListener
      implements StackViewPagerBase.PageChangeListener
    {
      private LegacyPageListener()
      {
      }

      /**
       * Repeated selections of pendingIndex are ignored. A new page becomes both pending and
       * selected, and beforeLayerChange is sent before the MARKER event. This listener sends no
       * afterLayerChange.
       */
      public void onPageSelected(int position)
      {
        if (StackPager.this.pendingIndex != position)
        {
          StackPager.this.pendingIndex = position;
          ((ViewProxyManager)StackPager.this.manager).evaluateScript(new StringBuilder().append("window.core.triggerFunction('").append(StackPager.this.proxyId).append("', 'beforeLayerChange', ['").append(position).append("'])").toString(), null);

          StackPager.this.sendMarkerEvent(StackPager.this.selectedIndex = StackPager.this.pendingIndex);
        }
      }
    }
  }

  /**
   * Horizontal counterpart of LegacyStackPager, with the same touch handling on the other axis.
   */
  public class StackViewPager extends ViewPager
  {
    public GestureTransformLayout parentView = null;
    public boolean userScrollEnabled = true;
    public boolean interactionEnabled = true;
    public boolean dragging = false;
    public float touchStartX = 0.0F;
    public float touchStartY = 0.0F;
    public long lastReleaseTime = System.currentTimeMillis();
    public boolean releaseHold = false;

    public StackViewPager(GestureTransformLayout parentView)
    {
      super(parentView.getContext());
      this.parentView = parentView;
      setOverScrollMode(OVER_SCROLL_NEVER);
      ViewPager.OnPageChangeListener stackPageListeners = this.new StackPageListener();
      addOnPageChangeListener(stackPageListeners);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      return (this.interactionEnabled) && (super.onInterceptTouchEvent(ev));
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      if (!isSwipeAllowed()) {
        return false;
      }
      if (!this.dragging) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
          this.dragging = false;
          this.touchStartX = ev.getX();
          this.touchStartY = ev.getY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
          // Here the drag is claimed when horizontal travel beats vertical.
          this.dragging = (Math.abs(ev.getX() - this.touchStartX) > Math.abs(ev.getY() - this.touchStartY));
        }
      }
      // the parent stays blocked for a short time after a release
      if ((this.releaseHold) && (System.currentTimeMillis() - this.lastReleaseTime > 500L)) {
        this.releaseHold = false;
      }
      // Edge release on the X axis: first page moving right, or last page moving left.
      if ((ev.getAction() != MotionEvent.ACTION_DOWN) && (
        ((getCurrentItem() == 0) && (this.touchStartX < ev.getX())) || ((getCurrentItem() == StackPager.this.stackIds.size() - 1) && (ev.getX() < this.touchStartX)))) {
        this.dragging = false;
        this.releaseHold = false;
      }
      if (ev.getAction() == MotionEvent.ACTION_UP) {
        this.releaseHold = true;
        this.lastReleaseTime = System.currentTimeMillis();
        this.dragging = false;
      }
      this.parentView.requestDisallowInterceptTouchEvent((this.dragging) || (this.releaseHold));
      this.parentView.onTouchEvent(ev);
      return super.onTouchEvent(ev);
    }
    public boolean isSwipeAllowed() {
      return (this.userScrollEnabled) && (this.interactionEnabled);
    }

    public class StackPageListener
      implements ViewPager.OnPageChangeListener
    {
      private StackPageListener()
      {
      }

      /**
       * When scrolling comes to rest on a page not yet announced, afterLayerChange is sent for
       * pendingIndex and that page is recorded as settled.
       */
      @Override
      public void onPageScrollStateChanged(int state)
      {
        if (StackPager.this.scrollState != state)
        {
          if ((state == ViewPager.SCROLL_STATE_IDLE) && (StackPager.this.settledIndex != StackPager.this.pendingIndex))
          {
            ((ViewProxyManager)StackPager.this.manager).evaluateScript(new StringBuilder().append("window.core.triggerFunction('").append(StackPager.this.proxyId).append("', 'afterLayerChange', ['").append(StackPager.this.pendingIndex).append("'])").toString(), null);

            StackPager.this.settledIndex = StackPager.this.pendingIndex;
          }
          StackPager.this.scrollState = state;
        }
      }

      /**
       * Same as the vertical listener: repeats of pendingIndex are ignored, then beforeLayerChange
       * is sent, then MARKER.
       */
      @Override
      public void onPageSelected(int position)
      {
        if (StackPager.this.pendingIndex != position)
        {
          StackPager.this.pendingIndex = position;
          ((ViewProxyManager)StackPager.this.manager).evaluateScript(new StringBuilder().append("window.core.triggerFunction('").append(StackPager.this.proxyId).append("', 'beforeLayerChange', ['").append(position).append("'])").toString(), null);

          StackPager.this.sendMarkerEvent(StackPager.this.selectedIndex = StackPager.this.pendingIndex);
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }
    }
  }

  public class StackPagerAdapter extends PagerAdapter
  {
    private StackPagerAdapter()
    {
    }

    @Override
    public int getCount()
    {
      return StackPager.this.stackIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Pages are the layer views themselves, as instantiateItem returns them.
      return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
      String stackId = StackPager.this.stackIds.get(position);
      ChildGroupLayer stackView = (ChildGroupLayer)((ViewProxyManager)StackPager.this.manager).getViewProxy(stackId);
      // A layer that is not in the registry is built again, and the script is asked to createStack
      // for its mapped name.
      if (stackView == null) {
        stackView = StackPager.this.createStackView(stackId);
        String mappingName = (String)((HashMap)StackPager.this.data.get("stacksMapping")).get(stackId);
        ((ViewProxyManager)StackPager.this.manager).evaluateScript(ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerFunction('"), StackPager.this.proxyId, "', 'createStack', ['", mappingName, "'])"), null);
      }
      // A view can have only one parent, so the layer leaves any earlier container before being
      // added.
      if (stackView.getParent() != null)
        ((ViewGroup)stackView.getParent()).removeView(stackView);
      container.addView(stackView);
      // Layers that are not yet ready are resumed before use.
      if (!stackView.ready)
        stackView.resume();
      // Pages created while the pager is running are attached at once, matching the state that
      // attach put the pager in.
      if (StackPager.this.running)
        stackView.attach();
      return stackView;
    }

    @Override
    public void destroyItem(final ViewGroup container, int position, Object object)
    {
      final String stackId = StackPager.this.stackIds.get(position);
      final ChildGroupLayer stackView = (ChildGroupLayer)((ViewProxyManager)StackPager.this.manager).getViewProxy(stackId);
      // The layer is detached at once but removed from its container on the main thread.
      // clearStack is sent even when no layer is registered.
      if (stackView != null) {
        stackView.detach();
        Runnable removeTask = new Runnable()
        {
          @Override
          public void run() {
            container.removeView(stackView);
          }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
          removeTask.run();
        else
          container.post(removeTask);
      }
      String stackName = (String)((HashMap)StackPager.this.data.get("stacksMapping")).get(stackId);
      ((ViewProxyManager)StackPager.this.manager).evaluateScript(ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerFunction('"), StackPager.this.proxyId, "', 'clearStack', ['", stackName, "'])"), null);
    }
  }
}
