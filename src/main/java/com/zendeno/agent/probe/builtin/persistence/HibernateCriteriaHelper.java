/*
 * Builds readable query-text descriptions of Hibernate Criteria trees by reading private fields
 * and public getters through reflection. getDescription picks a branch from the runtime class name
 * suffix, resolves that class's fields or methods into holder objects on first use, and recurses
 * into nested criteria, junctions, subqueries and criterion entries. The join and getIterator
 * helpers send each element back through getDescription, so the whole tree is rendered by mutual
 * recursion. Lookups run inside AccessController.doPrivileged and are cached per helper instance,
 * and any reflective failure falls back to the object's toString().
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.AnnotationHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helper class that creates String description for Hibernate Criteria objects using reflection.
 */
public class HibernateCriteriaHelper {

    /**
     * Caches for reflected private fields and methods of Expression and Subquery classes.
     */
    private FieldHolder propertyNameIn = new FieldHolder("propertyName");
    /**
     * Each expression kind has its own propertyName holder because a Field resolved on one
     * declaring class cannot read instances of another class. Sharing one holder would make the
     * second kind's Field.get call fail and fall back to toString().
     */
    private FieldHolder propertyNameLike = new FieldHolder("propertyName");
    private FieldHolder propertyNameSimple = new FieldHolder("propertyName");
    private FieldHolder propertyNameBetween = new FieldHolder("propertyName");
    private FieldHolder propertyNameIlike = new FieldHolder("propertyName");
    private FieldHolder propertyNameSize = new FieldHolder("propertyName");
    private FieldHolder opSize = new FieldHolder("op");
    private FieldHolder criterion = new FieldHolder("criterion");
    private FieldHolder opSimple = new FieldHolder("op");
    private FieldHolder conjunction = new FieldHolder("conjunction");
    private FieldHolder lhs = new FieldHolder("lhs");
    private FieldHolder rhs = new FieldHolder("rhs");
    private FieldHolder opLogical = new FieldHolder("op");
    private FieldHolder criteria = new FieldHolder("criteria");
    private FieldHolder opJunction = new FieldHolder("op");
    private FieldHolder criteriaImpl = new FieldHolder("criteriaImpl");
    private FieldHolder quantifier = new FieldHolder("quantifier");
    private FieldHolder opSubquery = new FieldHolder("op");
    private FieldHolder propertyNameSubquery = new FieldHolder("propertyName");
    private FieldHolder propertyNames = new FieldHolder("propertyNames");

    /**
     * Caches for methods of CriteriaImpl and its CriterionEntry.
     */
    private MethodHolder getCriterion = new MethodHolder("getCriterion");
    /**
     * These holders are filled through getMethod, so they resolve public methods, including
     * inherited ones, of the concrete CriteriaImpl class.
     */
    private MethodHolder getEntityOrClassName = new MethodHolder("getEntityOrClassName");
    private MethodHolder getAlias = new MethodHolder("getAlias");
    private MethodHolder getProjection = new MethodHolder("getProjection");
    private MethodHolder iterateSubcriteria = new MethodHolder("iterateSubcriteria");
    private MethodHolder iterateExpressionEntries = new MethodHolder("iterateExpressionEntries");

    // Lists of fields and methods - to be used with getFields()/getMethods()
    private final MethodHolder[] criterionEntryMethods = new MethodHolder[] { getCriterion };
    /**
     * Order matters for getMethods and getFields: only the last holder of each array is checked to
     * decide whether the whole group is already resolved.
     */
    private final MethodHolder[] criteriaImplMethods = new MethodHolder[] { getEntityOrClassName, getAlias, getProjection,
                    iterateSubcriteria, iterateExpressionEntries };
    private final FieldHolder[] simpleFields = new FieldHolder[] { propertyNameSimple, opSimple };
    private final FieldHolder[] naturalFields = new FieldHolder[] { conjunction };
    private final FieldHolder[] likeFields = new FieldHolder[] { propertyNameLike };
    private final FieldHolder[] inFields = new FieldHolder[] { propertyNameIn };
    private final FieldHolder[] betweenFields = new FieldHolder[] { propertyNameBetween };
    private final FieldHolder[] notFields = new FieldHolder[] { criterion };
    private final FieldHolder[] ilikeFields = new FieldHolder[] { propertyNameIlike };
    private final FieldHolder[] sizeFields = new FieldHolder[] { propertyNameSize, opSize };
    private final FieldHolder[] logicalFields = new FieldHolder[] { lhs, rhs, opLogical };
    private final FieldHolder[] junctionFields = new FieldHolder[] { criteria, opJunction };
    /**
     * Shared by all four subquery branches, which resolve these fields on their superclass. The
     * first subquery class seen fixes which class the cached Fields belong to.
     */
    private final FieldHolder[] subQueryFields = new FieldHolder[] { criteriaImpl, quantifier, opSubquery };
    private final FieldHolder[] propertySubFields = new FieldHolder[] { propertyNameSubquery };
    private final FieldHolder[] propertiesSubFields = new FieldHolder[] { propertyNames };

    /**
     * Create a String descriptor for a Hibernate Criteria object.
     * 
     * @param object The object to describe
     * @return String description, e.g.<br>
     *         <li>conjunction/disjunction, e.g. "(name = ? and id = ?)"</li>
     *         <li>like expressions, e.g. "first_name like ?"</li>
     *         <li>in expressions, e.g. "name in ?"</li>
     *         <li>between, e.g. "name between ? and ?"</li>
     *         <li>not expression, e.g. "not name between ? and ?"</li>
     *         <li>ilike expressions, e.g. "first_name ilike ?"</li>
     *         <li>... logical expressions</li>
     *         <li>... subquery expressions</li>
     *         Unknown objects are described by their toString().
     */
    public String getDescription(Object object) {
        // A null argument, such as a null lhs from a logical expression, renders as the literal
        // text null instead of failing.
        if (object == null) {
            return "null";
        }
        
        try {
            Class clazz = object.getClass();
            String name = clazz.getName();

            // Branches test the class name suffix, and the first match wins. Unrecognised classes,
            // including Strings from join, drop through to toString().
            if (name.endsWith("CriteriaImpl")) {
                return getCriteriaImpl(object, clazz);

            } else if (name.endsWith("CriterionEntry")) {
                getMethods(criterionEntryMethods, clazz);
                // Unwraps the entry and describes its criterion recursively, so expression entries
                // of a CriteriaImpl render as their expressions.
                return getDescription(getCriterion.invoke(object));

            } else if (name.endsWith("SimpleExpression")) {
                getFields(simpleFields, clazz);
                // The cast makes the plus operator a string concatenation; two Object operands
                // would not compile. The op value is inserted verbatim with no spaces, so
                // propertyName age and op > give age>?.
                return (String) propertyNameSimple.get(object) + opSimple.get(object) + "?";

            } else if (name.endsWith("IdentifierEqExpression")) {
                return "id = ?";

            } else if (name.endsWith("NaturalIdentifier")) {
                getFields(naturalFields, clazz);
                // Describes the wrapped conjunction, so a natural identifier renders exactly like
                // its conjunction.
                return getDescription(conjunction.get(object));

            } else if (name.endsWith("LikeExpression")) {
                getFields(likeFields, clazz);
                return propertyNameLike.get(object) + " like ?";

            } else if (name.endsWith("InExpression")) {
                getFields(inFields, clazz);
                return propertyNameIn.get(object) + " in ?";

            } else if (name.endsWith("BetweenExpression")) {
                getFields(betweenFields, clazz);
                return propertyNameBetween.get(object) + " between ? and ?";

            } else if (name.endsWith("NotExpression")) {
                getFields(notFields, clazz);
                // Recursion lets nesting compose; a not around a between on name gives not name
                // between ? and ?.
                return "not " + getDescription(criterion.get(object));

            } else if (name.endsWith("IlikeExpression")) {
                getFields(ilikeFields, clazz);
                return propertyNameIlike.get(object) + " ilike ?";

            } else if (name.endsWith("SizeExpression")) {
                getFields(sizeFields, clazz);
                return propertyNameSize.get(object) + ".size" + opSize.get(object) + "?";

            } else if (name.endsWith("LogicalExpression")) {
                getFields(logicalFields, clazz);
                // Example: lhs renders as a=? and rhs as b=? with op or, giving (a=? or b=?).
                return '(' + getDescription(lhs.get(object)) + ' ' + opLogical.get(object) + ' ' +
                        getDescription(rhs.get(object)) + ')';

            } else if (name.endsWith("Conjunction") || name.endsWith("Disjunction")) {
                // The criteria list and operator are declared in the superclass
                Class superclass = clazz.getSuperclass();
                getFields(junctionFields, superclass);
                // The criteria field must hold a Collection. Its items are joined with the
                // operator padded by spaces, so two items with op and give (a=? and b=?), and an
                // empty list gives ().
                return '(' + join(" " + opJunction.get(object) + " ", ((Collection)criteria.get(object)).iterator()) + ')';

            } else if (name.endsWith("SimpleSubqueryExpression")) {
                getFields(subQueryFields, clazz.getSuperclass());
                // outputOp adds a trailing space only for non-null values, so op = with a null
                // quantifier gives ? = (...).
                return "? " + outputOp(opSubquery.get(object)) + outputOp(quantifier.get(object)) + "(" +
                        getDescription(criteriaImpl.get(object)) + ")";

            } else if (name.endsWith("ExistsSubqueryExpression")) {
                getFields(subQueryFields, clazz.getSuperclass());
                return outputOp(quantifier.get(object)) + "(" + getDescription(criteriaImpl.get(object)) + ")";

            } else if (name.endsWith("PropertySubqueryExpression")) {
                getFields(subQueryFields, clazz.getSuperclass());
                // The subquery fields come from the superclass while propertyName is declared on
                // the subclass itself, so two lookups against different classes are needed.
                getFields(propertySubFields, clazz);
                return propertyNameSubquery.get(object) + " " + outputOp(opSubquery.get(object)) +
                        outputOp(quantifier.get(object)) + "(" + getDescription(criteriaImpl.get(object)) + ")";

            } else if (name.endsWith("PropertiesSubqueryExpression")) {
                getFields(subQueryFields, clazz.getSuperclass());
                getFields(propertiesSubFields, clazz);
                // The field must be a String array. Each name passes through getDescription, which
                // returns a String unchanged via toString(), so names a and b become (a,b).
                return "(" + join(",", (String[]) propertyNames.get(object)) + ") " + outputOp(opSubquery.get(object)) +
                        outputOp(quantifier.get(object)) + "(" + getDescription(criteriaImpl.get(object)) + ")";
            }
            
        } catch (Throwable e) {
            // Catches everything, including a NullPointerException from a holder whose lookup
            // failed silently, reports it, then falls through to toString().
            AnnotationHandler.handleThrowable(e);
        }

        return object.toString();
    }

    /**
     * Append an operator with a trailing space, if not {@code null}
     */
    private static String outputOp(Object op) {
        // Skipping null keeps absent quantifiers or operators from printing as null and avoids a
        // doubled space.
        if (op == null) {
            return "";
        }
        return op + " ";
    }

    /**
     * getDescription() fork for CriteriaImpl classes
     */
    private String getCriteriaImpl(Object object, final Class clazz) throws PrivilegedActionException,
    InvocationTargetException, IllegalAccessException {

        // Methods are class-dependant
        getMethods(criteriaImplMethods, clazz);
        
        // All five getters are called before building the result, so a failure in any of them
        // aborts the description and getDescription falls back to toString().
        Object entityOrClassName = getEntityOrClassName.invoke(object);
        Object alias = getAlias.invoke(object);
        Object projection = getProjection.invoke(object);
        Iterator subcriteriaIterator = (Iterator) iterateSubcriteria.invoke(object);
        Iterator expressionIterator = (Iterator) iterateExpressionEntries.invoke(object);
        
        // The result has the shape entity:alias[subcriteria][expressions]projection; for entity
        // User with no alias, no subcriteria and one entry a=?, it is User:[][a=?].
        return entityOrClassName + ":" + (alias != null ? alias : "") + getIterator(subcriteriaIterator) +
                getIterator(expressionIterator) + (projection != null ? projection.toString() : "");
    }

    /**
     * Join the descriptions of a list of objects as String.
     */
    public String join(String separator, Object[] objects) {
        // Null and empty arrays both give an empty string, so no separator is ever emitted without
        // an element.
        if ((objects == null) || (objects.length == 0)) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(getDescription(objects[0]));
        for (int i = 1; i < objects.length; i++) {
            buffer.append(separator).append(getDescription(objects[i]));
        }

        return buffer.toString();
    }

    /**
     * Join the descriptions of the objects of an iterator as String.
     */
    public String join(String separator, Iterator iterator) {
        // The first element is appended without a separator and the rest with one. An empty
        // iterator gives an empty string, but a null iterator is not handled.
        StringBuffer buffer = new StringBuffer();
        if (iterator.hasNext()) {
            buffer.append(getDescription(iterator.next()));
        }
        while (iterator.hasNext()) {
            buffer.append(separator).append(getDescription(iterator.next()));
        }

        return buffer.toString();
    }

    /**
     * Output an iterator list "[desc1, desc2, ...]".
     */
    private String getIterator(Iterator iterator) {
        // An empty iterator still yields brackets, which keeps the CriteriaImpl format positional.
        if (!iterator.hasNext()) {
            return "[]";
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append('[');
        // Appends a separator only when another element follows, so one element gives [x] with no
        // trailing comma.
        do {
            buffer.append(getDescription(iterator.next()));
            if (iterator.hasNext()) {
                buffer.append(", ");
            } else {
                break;
            }
        } while (true);
        buffer.append(']');

        return buffer.toString();
    }

    // ================================================== Reflection code =======================================================

    /**
     * Holds a reflected method, looked up by its name.
     */
    private static class MethodHolder {

        /**
         * Volatile so a Method published by one thread is seen by others. Concurrent first calls
         * may each look up and assign the same method.
         */
        volatile Method method;
        String name;

        public MethodHolder(String name) {
            this.name = name;
        }

        /**
         * Invoke this method
         */
        Object invoke(Object object) throws InvocationTargetException, IllegalAccessException {
            // A null argument array invokes the method with no arguments. If lookup failed, method
            // is null and this throws, which getDescription catches.
            return method.invoke(object, (Object[]) null);
        }

        /**
         * Invoke this method with arguments
         */
        Object invoke(Object object, Object[] args) throws InvocationTargetException, IllegalAccessException {
            return method.invoke(object, args);
        }
    }

    /**
     * Holds a reflected field, looked up by its name.
     */
    private static class FieldHolder {

        /**
         * Volatile for the same cross-thread publication as MethodHolder; racing lookups assign
         * equivalent Fields.
         */
        volatile Field field;
        String name;

        public FieldHolder(String name) {
            this.name = name;
        }

        /**
         * Get the field value
         */
        Object get(Object object) throws InvocationTargetException, IllegalAccessException {
            // Field.get throws if the instance is not of the field's declaring class, or if the
            // field was never resolved.
            return field.get(object);
        }
    }

    /**
     * Look up the given public methods of a class if needed, holders are verified by their last entry.
     */
    private void getMethods(final MethodHolder[] methodHolders, final Class clazz) throws PrivilegedActionException {
        // Only the last holder is checked. If it resolved, the whole group counts as loaded, and
        // earlier holders that failed stay null without a retry.
        if (methodHolders[methodHolders.length - 1].method == null) {
            // The privileged block lets reflection run under a SecurityManager with this code's
            // own permissions, whatever the caller's permissions are.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    for (int i = 0; i < methodHolders.length; i++) {
                        try {
                            // Per-method failures are swallowed so one missing getter does not
                            // stop the others from resolving.
                            methodHolders[i].method = clazz.getMethod(methodHolders[i].name, (Class[]) null);
                        } catch (Throwable t) {
                            // Do not care
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Get a list of given class private fields if needed, holders are verified by their last entry.
     */
    private void getFields(final FieldHolder[] fieldHolders, final Class clazz) throws PrivilegedActionException {
        // As with getMethods, the last field holder alone gates the lookup, so a group is looked
        // up again on each call until its last field resolves.
        if (fieldHolders[fieldHolders.length - 1].field == null) {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    for (int i = 0; i < fieldHolders.length; i++) {
                        try {
                            // getDeclaredField sees only fields declared directly on clazz, which
                            // is why callers pass the superclass for inherited fields.
                            Field field = clazz.getDeclaredField(fieldHolders[i].name);
                            // setAccessible is required because the targeted fields are read as
                            // private. It must succeed before the holder is assigned, so a
                            // rejected field leaves the holder null.
                            field.setAccessible(true);
                            fieldHolders[i].field = field;
                        } catch (Throwable t) {
                            // Do not care
                        }
                    }
                    return null;
                }
            });
        }
    }
}
