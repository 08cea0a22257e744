/*
 * Exposes a Java host object to a GraalVM polyglot JavaScript context as a ProxyObject. At init,
 * reflection gathers the host class's methods and public fields that lack @Internal into
 * ProxyElement entries, and builds a sorted list of fixed member names. Member reads, writes and
 * key queries look first at script-assigned values in `modified`, then at the reflected elements,
 * then along a prototype chain. Prototypes are cached in a static map keyed by canonical class
 * name and created lazily through newInstance, with one shared JS object prototype under its own
 * key. init must run before any member access because it creates the maps.
 */
package de.evnobex.js.objects;

import static de.evnobex.js.objects.ProxyElement.ProxyElementType.CONSTRUCTOR;
import static de.evnobex.js.objects.ProxyElement.ProxyElementType.FIELD;
import static de.evnobex.js.objects.ProxyElement.ProxyElementType.GETTER;
import static de.evnobex.js.objects.ProxyElement.ProxyElementType.METHOD;
import static de.evnobex.js.objects.ProxyElement.ProxyElementType.SETTER;

import com.oracle.truffle.api.interop.TruffleObject;

import de.evnobex.js.JScriptException;
import de.evnobex.js.JScriptLogging;
import de.evnobex.js.JScriptLoggingFactory;
import de.evnobex.js.JScriptRuntimeException;
import de.evnobex.js.NotImplementedException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * Subclasses supply newInstance for prototype creation and call init with the object whose class
 * is reflected and on which members are invoked.
 */
public abstract class JsProxyObject implements ProxyObject, TruffleObject {

    private final static JScriptLogging logger = JScriptLoggingFactory.getLogger(JsProxyObject.class);

    /**
     * Key for the shared JS object prototype in the static cache; asterisks cannot occur in a Java
     * canonical class name, so it never collides with a class entry.
     */
    private final static String PROTOTYPE_NAME = "**JS**";

    /**
     * Target of every reflective lookup and invocation; it may be this object or another one, and
     * it is set only by init.
     */
    private JsProxyObject hostObject;

    /**
     * True while `keys` equals fixedKeys followed by the keys of `modified`; it is cleared
     * whenever a key is added to or removed from `modified`.
     */
    private boolean current = true;
    /**
     * Values assigned from script or through putLocalMember and defineMember; getMember consults
     * them before any reflected member, so they shadow Java methods of the same name.
     */
    private FastMap modified;
    /**
     * Every name carried by the reflected elements, unsorted; the delete methods check it to
     * recognise built-in members.
     */
    private List<String> propertyNames;
    private Map<String, ProxyElement> properties;
    /**
     * Side storage for putInternal and getInternal; its entries never appear among the member
     * keys.
     */
    private Map<String, Object> internal;
    private String[] fixedKeys;
    private String[] keys;
    /**
     * Cursor for next(); getIterator resets it, and it is shared by every iteration over this
     * object.
     */
    private int iterator;

    private boolean isPrototype = false;
    private Value localPrototype = null;

    /**
     * Shared by all instances; each value is either a polyglot Value or a JsProxyObject flagged as
     * a prototype, keyed by canonical class name or PROTOTYPE_NAME.
     */
    private static HashMap<String, Object> prototype = new HashMap<>();

    /**
     * Replaces the cache, so every prototype requested afterwards is built again through
     * newInstance.
     */
    public static void initPrototype() {
        prototype = new HashMap<>();
    }

    protected JsProxyObject() {
    }

    /**
     * Must return a Value or a JsProxyObject; getPlainPrototype throws on null and fails the cast
     * on any other type.
     */
    protected abstract Object newInstance();

    /**
     * The order matters: fixedKeys reads the filled properties map, and loadKeys reads fixedKeys
     * and the empty `modified` map; a checked JScriptException is rethrown unchecked.
     */
    protected void init(JsProxyObject hostObject) {
        this.hostObject = hostObject;

        modified = new FastMap();
        properties = new LinkedHashMap<>();
        internal = new LinkedHashMap<>();

        try {
            loadMethods(properties);
            loadFields(properties);
            fixedKeys();
            loadKeys();
            current = true;
        } catch (JScriptException e) {
            throw new JScriptRuntimeException(e);
        }
    }

    /**
     * getMethods yields public methods including inherited ones, and getDeclaredMethods adds this
     * class's non-public ones, so a public method declared here reaches ProxyElement.add twice.
     */
    private void loadMethods(Map<String, ProxyElement> elements) throws JScriptException {
        Class<?> cls = hostObject.getClass();

        for (Method method : cls.getMethods()) {
            if (!method.isAnnotationPresent(Internal.class)) {
                ProxyElement.add(elements, method, true);
            }
        }

        for (Method method : cls.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Internal.class)) {
                ProxyElement.add(elements, method, true);
            }
        }
    }

    /**
     * Only public fields, inherited ones included, become members; non-public fields stay
     * invisible to scripts.
     */
    private void loadFields(Map<String, ProxyElement> elements) throws JScriptException {
        Class<?> cls = hostObject.getClass();
        for (Field field : cls.getFields()) {
            if (!field.isAnnotationPresent(Internal.class)) {
                ProxyElement.add(elements, field);
            }
        }
    }

    /**
     * One element may contribute several names. The list is sorted in natural String order, so
     * uppercase names come first, then "__defineGetter__", then lowercase names, since '_' (95)
     * falls between 'Z' (90) and 'a' (97); for example, size, get and Max become Max,
     * __defineGetter__, get, size.
     */
    private void fixedKeys() {
        propertyNames = new ArrayList<>();
        for (ProxyElement p : properties.values()) {
            propertyNames.addAll(p.getNames());
        }

        List<String> names = new ArrayList<>();
        names.addAll(propertyNames);
        names.add("__defineGetter__");
        Collections.sort(names);

        fixedKeys = names.toArray(new String[0]);
    }

    /**
     * Fixed keys keep their sorted order at the front and modified keys follow in FastMap order,
     * with fixedCount reused as the write cursor; with 3 fixed keys and 2 modified ones, the
     * modified ones land at indices 3 and 4.
     */
    private void loadKeys() {
        int modifiedCount = modified.keySet().length;
        int fixedCount = fixedKeys.length;
        String[] all = new String[modifiedCount + fixedCount];

        for (int i = 0; i < fixedCount; i++) {
            all[i] = fixedKeys[i];
        }

        for (String s : modified.keySet()) {
            all[fixedCount++] = s;
        }

        keys = all;
    }

    private Object getField(String key) throws IllegalArgumentException,
            IllegalAccessException, NoSuchFieldException, SecurityException {

        Class<?> cls = hostObject.getClass();
        return cls.getField(key).get(hostObject);
    }

    /**
     * Calls the public no-argument method with this name on the host and returns its result rather
     * than a callable.
     */
    private Object getConstructor(String key) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        Class<?> cls = hostObject.getClass();
        return cls.getMethod(key).invoke(hostObject);
    }

    /**
     * The script value is converted by JsValue.getObject before the assignment; a type that does
     * not fit the field raises IllegalArgumentException, which putMember wraps.
     */
    private void setField(String key, Value value) throws IllegalArgumentException,
            IllegalAccessException, NoSuchFieldException, SecurityException {

        Class<?> cls = hostObject.getClass();
        cls.getField(key).set(hostObject, JsValue.getObject(value));
    }

    /**
     * A well-known symbol key such as "Symbol(Symbol.iterator)" becomes "iterator", matching the
     * Java method name; catch and finally are Java keywords, so they map to methodCatch and
     * methodFinally.
     */
    private String parseKey(String k) {

        if (k.startsWith("Symbol(Symbol.") && k.endsWith(")")) {
            k = k.substring("Symbol(Symbol.".length(), k.length() - 1);

        } else if (k.equals("catch")) {
            k = "methodCatch";

        } else if (k.equals("finally")) {
            k = "methodFinally";

        }

        return k;
    }

    /**
     * The digit loop lets the empty string through and accepts non-ASCII digits; parseInt then
     * rejects "" and anything above Integer.MAX_VALUE, so "2147483648" yields false.
     */
    protected boolean isNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    protected int getNumber(String s) throws JScriptException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new JScriptException(e);
        }
    }

    /**
     * Resolution order: a numeric index on a ProxyArray, then `modified`, then the reflected
     * element, then the prototype chain. Within one element the types are checked in the order
     * METHOD, GETTER, FIELD, SETTER, CONSTRUCTOR, so a name that is both a method and a field
     * resolves to the method.
     */
    @Override
    @Internal
    public Object getMember(String key) {

        key = parseKey(key);
        logger.debug(getClass().getCanonicalName() + " get MEMBER: " + key);

        try {
            if (isNumber(key) && this instanceof ProxyArray) {
                int index = getNumber(key);
                return ((ProxyArray) this).get(index);
            }
        } catch (JScriptException e) {
            throw new JScriptRuntimeException(e);
        }

        try {

            // Checked before properties so that a script assignment to a method name takes
            // precedence over the Java method.
            if (modified.containsKey(key)) {
                return modified.get(key);

            } else if (properties.containsKey(key)) {
                ProxyElement p = properties.get(key);
                if (p.contains(METHOD)) {

                    // These two names are returned as bare executables; every other method is
                    // wrapped by wrapCaller with its method name.
                    if (key.equals("putInternal") || key.equals("deleteMember")) {
                        return new JsProxyExecutable(hostObject, p.getName(METHOD));
                    } else {
                        return JsTools.wrapCaller(new JsProxyExecutable(hostObject, p.getName(METHOD)), p.getName(METHOD));
                    }
                } else if (p.contains(GETTER)) {
                    // The getter runs immediately, so scripts receive its value rather than a
                    // function.
                    return new JsProxyExecutable(hostObject, p.getName(GETTER)).execute();

                } else if (p.contains(FIELD)) {
                    return getField(p.getName(FIELD));

                } else if (p.contains(SETTER)) {
                    return new JsProxyExecutable(hostObject, p.getName(SETTER));

                } else if (p.contains(CONSTRUCTOR)) {
                    return getConstructor(p.getName(CONSTRUCTOR));

                } else {
                    throw new JScriptRuntimeException("Unsupported property type: " + p.getType());

                }
            } else if (!hasMember(key)) {
                throw new JScriptRuntimeException("Key not found: " + key);
            }

            return getFromPrototype(key);

        } catch (IllegalArgumentException e) {
            throw new JScriptRuntimeException(e);

        } catch (IllegalAccessException e) {
            throw new JScriptRuntimeException(e);

        } catch (NoSuchFieldException e) {
            throw new JScriptRuntimeException(e);

        } catch (SecurityException e) {
            throw new JScriptRuntimeException(e);

        } catch (InvocationTargetException e) {
            // Logs the exception thrown inside the invoked host method before wrapping the
            // reflective wrapper.
            logger.error(e.getTargetException());
            throw new JScriptRuntimeException(e);

        } catch (NoSuchMethodException e) {
            throw new JScriptRuntimeException(e);

        }
    }

    /**
     * Rebuilds the key array lazily, only after `modified` has gained or lost a key.
     */
    private String[] getKeys() {

        if (!current) {
            loadKeys();
            current = true;
        }

        return keys;
    }

    @Override
    @Internal
    public Object getMemberKeys() {
        return getKeys();
    }

    @Override
    @Internal
    public boolean hasMember(String key) {
        return hasMember(key, true);
    }

    /**
     * For a ProxyArray of size 3, "2" is found and "3" is not. When fromPrototype is false the
     * prototype chain is skipped; getFromPrototype uses this when probing a cached prototype
     * object, so that object's own chain is not walked again.
     */
    private boolean hasMember(String key, boolean fromPrototype) {
        key = parseKey(key);
        logger.debug(getClass().getCanonicalName() + " has MEMBER: " + key);

        try {
            if (isNumber(key) && this instanceof ProxyArray) {
                int index = getNumber(key);
                boolean found = ((ProxyArray) this).getSize() > index;
                logger.debug(getClass().getCanonicalName() + " has MEMBER: " + key + " " + found);
                return found;
            }
        } catch (JScriptException e) {
            throw new JScriptRuntimeException(e);
        }

        boolean found = false;
        // A linear scan over the key array, so lookups cost time in proportion to the member
        // count.
        for (String s : getKeys()) {
            if (s.equals(key)) {
                found = true;
                break;
            }
        }

        // A prototype member whose value is null counts as absent.
        if (!found && fromPrototype) {
            Object o = getFromPrototype(key);
            found = o != null;
        }

        logger.debug(getClass().getCanonicalName() + " has MEMBER: " + key + " " + found);
        return found;
    }

    /**
     * A reflected method name is shadowed in `modified` rather than replaced, a setter is invoked,
     * and a field is assigned; getter-only or constructor elements throw. Unknown keys are stored
     * in `modified`, and `current` is cleared only for a new key, because overwriting an existing
     * key leaves the key list unchanged.
     */
    @Override
    @Internal
    public void putMember(String key, Value value) {
        key = parseKey(key);
        logger.debug(getClass().getCanonicalName() + " put MEMBER: " + key);

        try {
            if (properties.containsKey(key)) {
                ProxyElement p = properties.get(key);

                if (p.contains(METHOD)) {
                    if (!modified.containsKey(key)) {
                        current = false;
                    }
                    modified.put(key, value);

                } else if (p.contains(SETTER)) {
                    JsProxyExecutable jex = new JsProxyExecutable(hostObject, p.getName(SETTER));
                    jex.execute(value);

                } else if (p.contains(FIELD)) {
                    setField(p.getName(FIELD), value);

                } else {
                    throw new JScriptRuntimeException("Unsupported property type: " + p.getType() + " in " + hostObject.getClass().getName());

                }
            } else {
                if (!modified.containsKey(key)) {
                    current = false;
                }
                modified.put(key, value);

            }
        } catch (IllegalArgumentException e) {
            throw new JScriptRuntimeException(e);

        } catch (IllegalAccessException e) {
            throw new JScriptRuntimeException(e);

        } catch (NoSuchFieldException e) {
            throw new JScriptRuntimeException(e);

        } catch (SecurityException e) {
            throw new JScriptRuntimeException(e);

        }
    }

    /**
     * Skips parseKey and the reflected members and stores the raw object, so the key is used
     * exactly as given.
     */
    @Internal
    public void putLocalMember(String key, Object value) {

        if (!modified.containsKey(key)) {
            current = false;
        }
        modified.put(key, value);
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    @Internal
    public Object removeLocalMember(String key) {

        if (modified.containsKey(key)) {
            current = false;
        }
        return modified.remove(key);
    }

    /**
     * Removes a script-added key and reports true. For a reflected name it reports true without
     * changing anything, and for an unknown name it returns false.
     */
    @Internal
    public boolean deleteMember(String key) {
        key = parseKey(key);
        logger.debug(getClass().getCanonicalName() + " delete MEMBER: " + key);

        if (modified.containsKey(key)) {
            modified.remove(key);
            current = false;
            return true;
        }

        if (propertyNames.contains(key)) {
            return true;
        }

        return false;
    }

    /**
     * Follows the same steps and results as deleteMember.
     */
    @Internal
    public boolean removeMember(String key) {
        key = parseKey(key);
        logger.debug(getClass().getCanonicalName() + " delete MEMBER: " + key);

        if (modified.containsKey(key)) {
            modified.remove(key);
            current = false;
            return true;
        }

        if (propertyNames.contains(key)) {
            return true;
        }

        return false;
    }

    /**
     * A "key" entry in the descriptor overrides the key argument. Only "value" is stored, in
     * `modified` via Value.asValue, and a missing value stores Value.asValue(null). Get and set
     * descriptors are only reported on standard error. The wrapped object is returned, as
     * Object.defineProperty returns its target.
     */
    public Object defineMember(String key, Value descriptor) {
        key = parseKey(key);
        logger.debug(getClass().getCanonicalName() + " define MEMBER: " + key + " " + descriptor);

        if (descriptor == null) {
            throw new JScriptRuntimeException("Value may not be null");
        }

        Object value = null;
        boolean configurable = false;
        boolean enumerable = false;
        boolean writable = false;

        if (descriptor.hasMember("key")) {
            key = descriptor.getMember("key").asString();
        }

        if (descriptor.hasMember("configurable")) {
            configurable = descriptor.getMember("configurable").asBoolean();
        }

        if (descriptor.hasMember("enumerable")) {
            enumerable = descriptor.getMember("enumerable").asBoolean();
        }

        if (descriptor.hasMember("value")) {
            value = descriptor.getMember("value");
        }

        if (descriptor.hasMember("writable")) {
            writable = descriptor.getMember("writable").asBoolean();
        }

        if (descriptor.hasMember("get")) {
            System.err.println("Not supported property: get " + descriptor.getMember("get"));
        }

        if (descriptor.hasMember("set")) {
            System.err.println("Not supported property: set " + descriptor.getMember("set"));
        }

        logger.debug(getClass().getCanonicalName() + " define MEMBER: " + key + " " + value + " " + Value.asValue(value));

        if (!modified.containsKey(key)) {
            current = false;
        }
        modified.put(key, Value.asValue(value));

        return JsTools.wrap(this);
    }

    /**
     * Uses the host's tag, so a host of class Foo prints "[object Foo]".
     */
    @Override
    public String toString() {
        return "[object " + hostObject.getToStringTag() + "]";
    }

    public String toString(Value hint) {
        return "[object " + hostObject.getToStringTag() + "]";
    }

    public String getJavaClassName() {
        return this.getClass().getName();
    }

    @Internal
    protected void setPrototype(boolean prototype) {
        this.isPrototype = prototype;
    }

    @Internal
    public boolean isPrototype() {
        return isPrototype;
    }

    /**
     * An instance flagged as a prototype receives the shared JS object prototype, which ends the
     * chain. Otherwise the class entry is built on the first request with create set: a Value from
     * newInstance is cached as it is, and a JsProxyObject is flagged as a prototype first.
     */
    private Object getPlainPrototype(String className, boolean create) throws JScriptException {
        logger.debug(getClass().getCanonicalName() + " GET PLAIN PROTOTYPE " + isPrototype());

        if (isPrototype()) {
            if (!prototype.containsKey(PROTOTYPE_NAME)) {
                prototype.put(PROTOTYPE_NAME, JsTools.objectPrototype());
            }

            return prototype.get(PROTOTYPE_NAME);
        }

        if (!prototype.containsKey(className) && create) {

            Object o = newInstance();
            if (o == null) {
                throw new JScriptException(getJavaClassName() + ".newInstance returned null!");
            }

            if (o instanceof Value) {
                prototype.put(className, o);
            } else {
                JsProxyObject po = (JsProxyObject) o;
                if (po != null) {
                    po.setPrototype(true);
                }
                prototype.put(className, po);
            }
        }

        return prototype.get(className);
    }

    private Object getPlainPrototype() throws JScriptException {
        return getPlainPrototype(this.getClass().getCanonicalName(), true);
    }

    /**
     * A prototype set per instance wins over the class cache; cached JsProxyObject prototypes are
     * wrapped before being returned.
     */
    public final Object getPrototype() throws JScriptException {
        if (localPrototype != null) {
            return localPrototype;
        }

        Object o = getPlainPrototype();
        if (o instanceof Value) {
            return o;
        } else {
            return JsTools.wrap((JsProxyObject) o);
        }
    }

    public void setPrototype(Value prototype) {
        localPrototype = prototype;
    }

    /**
     * Lookup order: localPrototype, then the cached prototypes of this class and each superclass
     * down to JsProxyObject itself, then the shared object prototype; null means not found. Only
     * entries already cached are consulted and nothing is created here, so for C extends B extends
     * JsProxyObject the keys checked are C, B, JsProxyObject and then PROTOTYPE_NAME.
     */
    private Object getFromPrototype(String key) {
        logger.debug(getClass().getCanonicalName() + " GET FROM PROTOTYPE: " + key);

        if (localPrototype != null) {
            if (localPrototype.hasMember(key)) {
                return localPrototype.getMember(key);
            }
        }

        Class<?> cls = this.getClass();

        try {
            while (cls != null && JsProxyObject.class.isAssignableFrom(cls)) {

                Object p = prototype.get(cls.getCanonicalName());
                if (p != null) {
                    if (p instanceof Value) {
                        Value v = (Value) p;
                        if (v.hasMember(key)) {
                            return v.getMember(key);
                        }
                    } else {
                        JsProxyObject v = (JsProxyObject) p;
                        // The false flag keeps the prototype from searching its own chain, since
                        // the loop already walks the superclasses.
                        if (v.hasMember(key, false)) {
                            return v.getMember(key);
                        }
                    }
                }

                cls = cls.getSuperclass();
            }

            Object p = prototype.get(PROTOTYPE_NAME);

            if (p == null) {
                return null;
            }

            if (!(p instanceof Value)) {
                return null;
            }

            Value v = (Value) p;

            if (!v.hasMember(key)) {
                return null;
            }

            return v.getMember(key);

        } catch (SecurityException e) {
            throw new JScriptRuntimeException(e);

        } catch (IllegalArgumentException e) {
            throw new JScriptRuntimeException(e);
        }
    }

    @Internal
    public Object getConstructor() {
        logger.debug(getClass().getCanonicalName() + " GET CONSTRUCTOR");
        return JsTools.wrap(this, "constructor");
    }

    public Value asyncIterator() {
        throw new NotImplementedException();
    }

    public Value match() {
        throw new NotImplementedException();
    }

    public Value matchAll() {
        throw new NotImplementedException();
    }

    public Object replace() {
        throw new NotImplementedException();
    }

    /**
     * Needs a public no-argument constructor on the runtime class; each reflective failure is
     * rethrown as JScriptException.
     */
    public Value species() throws JScriptException {
        try {
            return JsTools.wrap(this.getClass().getConstructor().newInstance());
        } catch (InstantiationException e) {
            throw new JScriptException(e);

        } catch (IllegalAccessException e) {
            throw new JScriptException(e);

        } catch (IllegalArgumentException e) {
            throw new JScriptException(e);

        } catch (InvocationTargetException e) {
            throw new JScriptException(e);

        } catch (NoSuchMethodException e) {
            throw new JScriptException(e);

        } catch (SecurityException e) {
            throw new JScriptException(e);
        }
    }

    public Value split() {
        throw new NotImplementedException();
    }

    public String getToStringTag() {
        return this.getClass().getSimpleName();
    }

    public Value unscopables() {
        throw new NotImplementedException();
    }

    /**
     * Compares exact classes, so an instance of a subclass does not match; null throws.
     */
    @Internal
    public boolean hasInstance(Object o) {
        logger.debug(getClass().getCanonicalName() + " hasInstance " + (o != null ? o.getClass().getCanonicalName() : "null"));

        if (o == null) {
            throw new JScriptRuntimeException("Object may not be null!");
        }

        return o.getClass().equals(this.getClass());
    }

    /**
     * A one-element array is unwrapped and checked recursively, and a value that JsValue reports
     * as a host type is compared by class. Otherwise JsTools.get is tried; when it yields null, a
     * value whose prototype carries a constructor throws with that constructor in the message, and
     * any other such value gives false.
     */
    @Internal
    public boolean hasInstance(Value v) {
        logger.debug(getClass().getCanonicalName() + " hasInstance " + (v != null ? v.getClass().getCanonicalName() : "null"));

        if (v.isNull()) {
            throw new JScriptRuntimeException("Value may not be null!");
        }

        if (v.hasArrayElements()) {
            if (v.getArraySize() == 1) {
                return hasInstance(v.getArrayElement(0));
            }
        }

        if (JsValue.getType(v) != Value.class) {
            Object o = JsValue.getObject(v);
            return o.getClass().equals(this.getClass());
        }

        try {
            Object o = JsTools.get(v);
            if (o == null) {
                if (v.hasMember("prototype")) {
                    Value proto = v.getMember("prototype");
                    if (proto.hasMember("constructor")) {
                        Value ctor = proto.getMember("constructor");
                        throw new JScriptRuntimeException("Constructor: " + ctor);
                    }
                    return false;
                }
                return false;
            }

            return o.getClass().equals(this.getClass());

        } catch (JScriptException e) {
            throw new JScriptRuntimeException(e);
        }

    }

    public String valueOf() {
        return toString();
    }

    /**
     * A null, "string" or "default" hint gives the "[object Tag]" string; "number" and any other
     * hint throw.
     */
    public String toPrimitive(String hint) throws JScriptException {
        if (hint == null) {
            return toString();

        } else if (hint.equals("string")) {
            return toString();

        } else if (hint.equals("number")) {
            throw new JScriptException("Hint '" + hint + "' not supported!");

        } else if (hint.equals("default")) {
            return toString();

        } else {
            throw new JScriptException("Hint '" + hint + "' not supported!");

        }
    }

    public String toPrimitive() throws JScriptException {
        return toPrimitive(null);
    }

    /**
     * Delegates to hasMember, so members found on the prototype chain also count as own
     * properties.
     */
    @Internal
    public boolean hasOwnProperty(String key) {
        return hasMember(key);
    }

    public boolean isExtensible() {
        return true;
    }

    public void putInternal(String key, Object v) {
        logger.debug(getClass().getCanonicalName() + " put Internal: " + key);
        internal.put(key, v);
    }

    @Internal
    public boolean hasInternal(String key) {
        logger.debug(getClass().getCanonicalName() + " has Internal: " + key);
        return internal.containsKey(key);
    }

    @Internal
    public Object getInternal(String key) {
        logger.debug(getClass().getCanonicalName() + " get Internal: " + key);
        return internal.get(key);
    }

    @Internal
    public Object removeInternal(String key) {
        logger.debug(getClass().getCanonicalName() + " get Internal: " + key);
        return internal.remove(key);
    }

    /**
     * Stores the meta object's value through putMember, so it behaves like a plain assignment
     * rather than a getter.
     */
    @Internal
    public void __defineGetter__(String key, JsMetaObject value) {
        logger.debug(getClass().getCanonicalName() + " __defineGetter__: " + key);
        putMember(key, value.getValue());
    }

    /**
     * Walks the current key array from the shared cursor and returns {done: false, value: key} for
     * each entry. Once the keys run out it evaluates JS to build an object whose prototype holds
     * done: true, which needs a polyglot Context on the current thread. Adding members
     * mid-iteration rebuilds the array it reads.
     */
    public Object next() {
        String[] members = (String[]) getMemberKeys();
        if (iterator < members.length) {
            String member = members[iterator++];
            JsIteratorItem<String> item = new JsIteratorItem<>();
            item.done = false;
            item.value = member;
            return JsTools.wrapVolatile(item);
        }
        return Context.getCurrent().eval("js", "Object.create({ done: true })");
    }

    /**
     * Resets the cursor and returns an executable that yields this object wrapped, so the object
     * acts as its own iterator.
     */
    public Value getIterator() {
        iterator = 0;
        return JsTools.wrapCaller(new JsProxyExecutable(this, "getThis"), "getIterator");
    }

    public Value getThis() {
        return JsTools.wrap(this);
    }

}
