/*
 * Connects Swing components to a controller: each added component gets an adapter, and the view
 * keeps one entry per component holding that adapter and the controller adapter that added it.
 * Adapters report input through actionOccured and valueChanged, which forward to the controller
 * along with the controller adapters to ask. The controller pushes values back through display,
 * which runs its updates on the event dispatch thread. Components are matched by identity and
 * attributes by adapter name, and several components may share a name.
 */
package com.solnolix.mvc.view.swing;

import com.solnolix.mvc.controller.Behavior;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Swing view. Components get their adapter from {@link ComponentAdapterProvider} when they
 * implement it, otherwise a {@link SwingComponentAdapter} that binds the standard Swing types.
 * Commands go first to the controller adapter that added the component, then to the registered
 * adapters in registration order, until one handles them.
 */
public class SwingViewImpl implements View {
    /**
     * A component in the view.
     */
    private static final class Entry {
        final Object _component;
        final ComponentAdapter _adapter;
        /**
         * Null when added through the one-argument addComponent; such a component's commands and
         * value changes go to the registered adapters only.
         */
        final ControllerAdapter _owner;

        Entry(final Object component, final ComponentAdapter adapter, final ControllerAdapter owner) {
            _component = component;
            _adapter = adapter;
            _owner = owner;
        }
    }

    /**
     * Kept in the order added, which fixes getComponent's first match and the order in which
     * display updates components; copy-on-write loops see a snapshot, so entries may be added or
     * removed while iterating.
     */
    private final List<Entry> _entries = new CopyOnWriteArrayList<>();
    private final List<ControllerAdapter> _controllerAdapters = new CopyOnWriteArrayList<>();
    /**
     * Keyed by identity like entry(), so two equal but distinct components keep separate flags.
     */
    private final Map<Object, Long> _behaviors = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * While null, actions and value changes are dropped and newly added components are not filled.
     */
    private Controller _controller;

    /**
     * {@inheritDoc}
     */
    public void actionOccured(final ComponentAdapter adapter, final String name) {
        // A missing controller or command name drops the action before any flushing happens.
        if (_controller == null || name == null)
            return;

        // commands see the text the user typed but did not leave yet
        for (Entry entry : _entries) {
            if (entry._adapter instanceof SwingComponentAdapter)
                ((SwingComponentAdapter) entry._adapter).flush();
        }

        // A null adapter sends a null component, and the adapter list then holds only the
        // registered adapters.
        _controller.viewAction(name, adapter != null ? adapter.getComponent() : null, adapters(adapter, false));
    }

    /**
     * {@inheritDoc}
     */
    public ComponentAdapter addComponent(final Object component) {
        return addComponent(component, null, 0L);
    }

    /**
     * {@inheritDoc}
     */
    public ComponentAdapter addComponent(final Object component, final ControllerAdapter owner, final long behavior) {
        if (component == null)
            return null;

        // Re-adding the same object returns its first adapter and ignores the new owner and
        // behavior.
        final Entry existing = entry(component);

        if (existing != null)
            return existing._adapter;

        long flags = behavior;

        // Example: behavior 0x1 with a component reporting 0x4 gives 0x5; a component reporting 0
        // or less leaves the passed flags unchanged.
        if (component instanceof Behavior && ((Behavior) component).getBehavior() > 0)
            flags |= ((Behavior) component).getBehavior();

        // Stored before the adapter is built, so getBehavior already answers during
        // getComponentAdapter or attach.
        _behaviors.put(component, flags);

        final ComponentAdapter adapter;

        if (component instanceof ComponentAdapterProvider) {
            adapter = ((ComponentAdapterProvider) component).getComponentAdapter(this);
        } else {
            final SwingComponentAdapter swingAdapter = new SwingComponentAdapter(this, component);
            swingAdapter.attach();
            adapter = swingAdapter;
        }

        // A provider may return null; the component is then not added, its flags are dropped, and
        // the caller gets null.
        if (adapter == null) {
            _behaviors.remove(component);
            return null;
        }

        _entries.add(new Entry(component, adapter, owner));

        // a component added to a working view shows the current value of its attribute at once
        if (_controller != null && adapter.getName() != null)
            _controller.display(adapter.getName());

        return adapter;
    }

    /**
     * {@inheritDoc}
     */
    public void display(final String name, final Object value) {
        if (name == null)
            return;

        // Calls from other threads are re-posted and return at once, so the update happens later.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> display(name, value));
            return;
        }

        for (Entry entry : _entries) {
            // Every entry with this name gets the value, not only the first.
            if (!name.equals(entry._adapter.getName()))
                continue;

            try {
                entry._adapter.display(value);
            } catch (RuntimeException ex) {
                // One failing adapter is logged and the remaining components still get the value.
                Logger.log(2, this, "Cannot show " + name, ex);
            }
        }
    }

    /**
     * Detaches all components and removes all controller adapters.
     */
    public void free() {
        // Iterating a snapshot lets removeComponent shrink the list inside the loop, so every
        // component is detached; the controller stays set.
        for (Entry entry : _entries)
            removeComponent(entry._component);

        _controllerAdapters.clear();
    }

    /**
     * {@inheritDoc}
     */
    public long getBehavior(final Object component) {
        final Long behavior = _behaviors.get(component);

        // A component never added, or already removed, reports 0.
        return behavior != null ? behavior : 0L;
    }

    /**
     * {@inheritDoc}
     */
    public ComponentAdapter getComponent(final String name) {
        if (name == null)
            return null;

        for (Entry entry : _entries) {
            if (name.equals(entry._adapter.getName()))
                return entry._adapter;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Controller getController() {
        return _controller;
    }

    /**
     * {@inheritDoc}
     */
    public List<ControllerAdapter> getControllerAdapters() {
        // A copy, so later register or unregister calls do not change a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(_controllerAdapters));
    }

    /**
     * {@inheritDoc}
     */
    public void registerControllerAdapter(final ControllerAdapter adapter) {
        // Null and adapters already present (by equals) are ignored, so each is asked at most
        // once.
        if (adapter != null && !_controllerAdapters.contains(adapter))
            _controllerAdapters.add(adapter);
    }

    /**
     * {@inheritDoc}
     */
    public void removeComponent(final Object component) {
        final Entry entry = entry(component);

        if (entry == null)
            return;

        // Removed before detaching, so the component leaves the view even when dettach throws.
        _entries.remove(entry);
        _behaviors.remove(component);

        try {
            entry._adapter.dettach();
        } catch (RuntimeException ex) {
            Logger.log(2, this, "Cannot detach " + entry._adapter.getName(), ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setController(final Controller controller) {
        _controller = controller;
    }

    /**
     * {@inheritDoc}
     */
    public void unRegisterControllerAdapter(final ControllerAdapter adapter) {
        _controllerAdapters.remove(adapter);
    }

    /**
     * {@inheritDoc}
     */
    public void valueChanged(final ComponentAdapter adapter, final Object value) {
        if (_controller == null || adapter == null || adapter.getName() == null)
            return;

        _controller.valueChanged(adapter.getName(), value, adapters(adapter, true));
    }

    /**
     * @param ownerOnly true to return only the adapter that added the component, when there is one
     * @return the controller adapters to ask about a component: the one that added it first, then
     * the registered ones
     */
    private List<ControllerAdapter> adapters(final ComponentAdapter adapter, final boolean ownerOnly) {
        final List<ControllerAdapter> adapters = new ArrayList<>();

        for (Entry entry : _entries) {
            // Only the first entry with this adapter and an owner counts.
            if (entry._adapter == adapter && entry._owner != null) {
                adapters.add(entry._owner);
                break;
            }
        }

        // Example: owner A and registered [B, A, C]; valueChanged gets [A], actionOccured gets [A,
        // B, C]; with no owner both get [B, A, C].
        if (ownerOnly && !adapters.isEmpty())
            return adapters;

        for (ControllerAdapter controllerAdapter : _controllerAdapters) {
            if (!adapters.contains(controllerAdapter))
                adapters.add(controllerAdapter);
        }

        return adapters;
    }

    private Entry entry(final Object component) {
        for (Entry entry : _entries) {
            // Identity, not equals, so equal but distinct components are separate entries.
            if (entry._component == component)
                return entry;
        }

        return null;
    }
}
