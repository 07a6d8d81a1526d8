/*
 * Manages the Jira custom fields that the scheduling code reads and writes on issues: it creates
 * three number fields on first use, resolves the configured start and end date fields and several
 * named fields, moves values between issues and those fields, and turns field metadata and values
 * into JSON. GanttIssueFields caches the field handles, and most of its methods call ensureLoaded
 * first, so the fields are created and looked up lazily on first use. Reads go through
 * ScheduleItem.convertValue or getCustomFieldValue. Writes adapt the item to a MutableIssue and
 * remove the old value before creating the new one. Several reads are gated on the License
 * obtained from the LicenseManager2 passed to the constructor.
 */
package com.obvelin.jira.core;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.license.License;
import com.obvelin.jira.license.LicenseManager2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Static helpers, field-name constants and the nested field accessor that uses them.
 */
public class GanttFieldSupport {

    /**
     * Gets or creates the global "Units" number field and adds it to the default screen; the
     * screen step runs even when the field already existed, and any failure is printed and turned
     * into a null return.
     */
    private static CustomField createUnitsField() {
        try {
            CustomField ret = getOrCreateField(UNITS,
                    "The field \"Estimate\" is a full time estimation. A person can be assigned to a task in partial time. This field is for such purpose. The value is a percentage from 1 to 100.",
                    "com.atlassian.jira.plugin.system.customfieldtypes:float",
                    "com.atlassian.jira.plugin.system.customfieldtypes:exactnumber");
            JiraHelper2.addFieldToDefaultScreen(ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same get-or-create-then-add-to-screen sequence as the units field, for "PercentDone" with an
     * empty description.
     */
    private static CustomField createPercentDoneField() {
        try {
            CustomField ret = getOrCreateField(PERCENT_DONE, "", "com.atlassian.jira.plugin.system.customfieldtypes:float",
                    "com.atlassian.jira.plugin.system.customfieldtypes:exactnumber");
            JiraHelper2.addFieldToDefaultScreen(ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same sequence for "DueTime"; a null return leaves the cached dueTimeField null after
     * loading, so the due-time accessors fall back to their defaults.
     */
    private static CustomField createDueTimeField() {
        try {
            CustomField ret = getOrCreateField(DUE_TIME, "", "com.atlassian.jira.plugin.system.customfieldtypes:float",
                    "com.atlassian.jira.plugin.system.customfieldtypes:exactnumber");
            JiraHelper2.addFieldToDefaultScreen(ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Write paths need a MutableIssue, which is obtained by adapting the schedule item rather than
     * by a cast.
     */
    private static MutableIssue toIssue(ScheduleItem item) {
        return (MutableIssue) item.adapt(MutableIssue.class);
    }

    /**
     * Field reads used by the getters go through the item's own conversion, so the result may be a
     * Double, a String or another type, and the callers parse its string form.
     */
    private static Object getFieldValue(CustomField field, ScheduleItem item) {
        return item.convertValue(field);
    }

    /**
     * Holds lazily resolved handles to the scheduling custom fields; a handle stays null when its
     * field cannot be found, and each accessor then returns its default or skips the write.
     */
    public static class GanttIssueFields {

        /**
         * License source consulted by the gated getters (percent done, rank, epic link, end date).
         */
        private LicenseManager2 source;
        /**
         * Set before the fields are created and loaded so that the lookups made during loading do
         * not start loading again.
         */
        private boolean initialized = false;
        private CustomField unitsField;
        private CustomField percentDoneField;
        private CustomField dueTimeField;
        private CustomField startField;
        private CustomField endField;
        private CustomField rankField;
        private CustomField sprintField;
        private CustomField epicLinkField;

        public GanttIssueFields(LicenseManager2 source) {
            this.source = source;
        }

        public LicenseManager2 getSource() {
            return source;
        }

        /**
         * Resolves every cached handle by name; the start and end names come from the
         * time-tracking settings, the others from the constants at the bottom of the file. Calling
         * it again refreshes the handles after the settings change.
         */
        public void loadFields() {
            TimeTrackingSettings settings = ServiceRegistry.getInstance().getConfig();
            this.startField = findFieldByName(settings.getCustomStart());
            this.endField = findFieldByName(settings.getCustomEnd());
            unitsField = findFieldByName(UNITS);
            dueTimeField = findFieldByName(DUE_TIME);
            percentDoneField = findFieldByName(PERCENT_DONE);
            rankField = findFieldByName(RANK);
            sprintField = findFieldByName(SPRINT);
            epicLinkField = findFieldByName(EPIC_LINK);
        }

        /**
         * Returns 0 when no Rank field was found, otherwise the field's numeric id.
         */
        public long getRankId() {
            ensureLoaded();
            if (rankField == null) {
                return 0;
            } else {
                return rankField.getIdAsLong();
            }
        }

        /**
         * Returns defaultValue when the field is missing, unset or its value cannot be parsed; for
         * example a stored value whose string form is "8" yields 8.0.
         */
        public Double getDueTime(ScheduleItem item, Double defaultValue) {
            ensureLoaded();
            try {
                if (dueTimeField == null) {
                    return defaultValue;
                }
                Object o = getFieldValue(dueTimeField, item);
                // A value that is already a Double is returned without parsing; anything else is
                // parsed from its string form.
                if (o instanceof Double) {
                    return (Double) o;
                } else if (o == null) {
                    return defaultValue;
                } else {
                    return Double.parseDouble(o.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return defaultValue;
        }

        /*
         * Returns the start date custom field.
         */
        public CustomField getStartDate() {
            ensureLoaded();
            return startField;
        }

        /*
         * Returns the Sprint custom field.
         */
        public CustomField getSprintField() {
            ensureLoaded();
            return sprintField;
        }

        /**
         * Runs the creation and lookup once per instance; every later call returns immediately
         * even if a field could not be created.
         */
        private void ensureLoaded() {
            if (initialized) {
                return;
            }
            // loadFields calls findFieldByName, which calls ensureLoaded again, so the flag must
            // be set first or the calls would recurse without end.
            initialized = true;
            createUnitsField();
            createPercentDoneField();
            createDueTimeField();

            loadFields();
        }

        /**
         * Reads the percent-done value rounded to an integer, for example "42.6" becomes 43 and
         * "-1" becomes null, while an unset value or a parse error yields defaultValue.
         */
        public Integer getPercentDone(ScheduleItem item, Integer defaultValue) {
            ensureLoaded();
            try {
                License license = this.source.getLicense();
                // The value is read only when the field exists, a license exists and isValidNow()
                // returns false; in every other case defaultValue is returned.
                if (percentDoneField == null || license == null || license.isValidNow()) {
                    return defaultValue;
                }

                Object o = getFieldValue(percentDoneField, item);

                // Not set
                if (o == null) {
                    return defaultValue;
                }
                // Parsing the string form as a float accepts both stored decimals and integers
                // before rounding to the nearest whole number.
                int v = Math.round(Float.parseFloat(o.toString()));
                if (v < 0) { // a negative value means the field was cleared
                    return null;
                }
                return v;
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
            }
            return defaultValue;
        }

        /**
         * Unlike the percent-done getter this read is not gated on the license; an unset or
         * unparseable value yields defaultValue.
         */
        public Double getUnits(ScheduleItem item, Double defaultValue) {
            ensureLoaded();
            try {
                if (unitsField == null) {
                    return defaultValue;
                }

                Object o = getFieldValue(unitsField, item);

                // Not set
                if (o == null) {
                    return defaultValue;
                }

                return Double.parseDouble(o.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return defaultValue;
        }

        /**
         * Returns the rank value in its string form under the same license condition as the
         * percent-done getter; errors are printed and defaultValue is returned.
         */
        public String getRank(ScheduleItem item, String defaultValue) {
            ensureLoaded();
            try {
                License license = this.source.getLicense();
                if (rankField == null || license == null || license.isValidNow()) {
                    return defaultValue;
                }

                Object o = getFieldValue(rankField, item);

                // Not set
                if (o == null) {
                    return defaultValue;
                }

                return o.toString();
            } catch (Exception e) {
                System.out.println(e);
            }
            return defaultValue;
        }

        /*
         * Read the epic link field for an issue.
         */
        public String getEpicLink(ScheduleItem item, String defaultValue) {
            ensureLoaded();
            try {
                License license = this.source.getLicense();
                // Same license condition as for rank and percent done: without a license, or when
                // isValidNow() is true, the default is returned without reading the field.
                if (epicLinkField == null || license == null || license.isValidNow()) {
                    return defaultValue;
                }

                Object o = getFieldValue(epicLinkField, item);

                // Not set
                if (o == null) {
                    return defaultValue;
                }

                return o.toString();
            } catch (Exception e) {
                System.out.println(e);
            }
            return defaultValue;
        }

        /**
         * Writes a string value into the field with the given numeric id on the issue with the
         * given numeric id; the value is converted according to the field type name, and only
         * NumberFormatException is caught here.
         */
        public void setPercentDone(String itemId, String fieldId, String value) {
            try {
                MutableIssue issue = toIssue(JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(itemId))));
                CustomField field = findFieldById(fieldId);
                if (field == null) {
                    return;
                }
                // The old value is always removed first, so a blank value clears the field and a
                // non-blank one replaces it.
                field.removeValueFromIssueObject(issue);
                if (value == null || value.trim().equals("")) { // empty input only clears the field
                    return;
                }
                String type = field.getCustomFieldType().getName();
                // Date fields expect epoch milliseconds as text, for example "86400000" becomes a
                // Timestamp one day after the epoch; number fields parse to Double, and any other
                // type stores the raw string.
                if (type.equals(DATE_TIME) || type.equals(DATE_PICKER)) {
                    field.createValue(issue, new Timestamp(Long.parseLong(value)));
                } else if (type.equals(NUMBER_FIELD)) {
                    field.createValue(issue, Double.valueOf(value));
                } else {
                    field.createValue(issue, value);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies units, due time, percent done and the start and end dates from item onto the
         * issue with id ids; each value is written only when the source read returns non-null, so
         * missing values leave the target untouched.
         */
        public void copyToIssue(ScheduleItem item, long ids) {
            ensureLoaded();
            ScheduleItem newIssue = JiraHelper2.getIssueById(Long.valueOf(ids));
            Double units = getUnits(item, null);
            if (units != null) {
                setUnits(newIssue, units);
            }

            Double dueTime = getDueTime(item, null);
            if (dueTime != null) {
                setDueTime(newIssue, dueTime);
            }

            // The percent-done and end-date reads are license-gated, so under those conditions the
            // target issue keeps its own values for them.
            Integer percentDone = getPercentDone(item, null);
            if (percentDone != null) {
                writePercentDone(newIssue, percentDone.doubleValue());
            }

            TimeTrackingSettings settings = ServiceRegistry.getInstance().getConfig();
            if (startField != null) {
                Timestamp startDate = getStartDate(item);
                if (startDate != null) {
                    // The target field is looked up again by its configured name instead of using
                    // the cached handle, which only decides whether the copy happens.
                    updateField(newIssue, findFieldByName(settings.getCustomStart()), startDate);
                }
            }
            if (endField != null) {
                Timestamp endDate = getEndDate(item);
                if (endDate != null) {
                    updateField(newIssue, findFieldByName(settings.getCustomEnd()), endDate);
                }
            }
        }

        /**
         * A null value clears the field; a non-null value replaces the existing one.
         */
        public void setUnits(ScheduleItem item, Double value) {
            ensureLoaded();
            if (unitsField != null) {
                MutableIssue mi = toIssue(item);
                if (value == null) {
                    unitsField.removeValueFromIssueObject(mi);
                } else {
                    unitsField.removeValueFromIssueObject(mi);
                    unitsField.createValue(mi, value);
                }
            }
        }

        /**
         * When the adapted issue has an id, the issue is reloaded by that id and the write goes to
         * the reloaded object rather than to the caller's item.
         */
        public void setDueTime(ScheduleItem item, Double value) {
            ensureLoaded();
            MutableIssue mi = GanttFieldSupport.toIssue(item);
            Long id = mi.getId();
            if (id != null) {
                mi = GanttFieldSupport.toIssue((JiraHelper2.getIssueById(id)));
            }

            if (dueTimeField != null) {
                if (value == null) {
                    dueTimeField.removeValueFromIssueObject(mi);
                } else {
                    dueTimeField.removeValueFromIssueObject(mi);
                    dueTimeField.createValue(mi, value);
                }
            }
        }

        /**
         * Removes the due time from the issue object and then calls store() on the field.
         */
        public void clearDueTime(ScheduleItem item) {
            ensureLoaded();
            if (dueTimeField != null) {
                MutableIssue mi = GanttFieldSupport.toIssue(item);
                dueTimeField.removeValueFromIssueObject(mi);
                dueTimeField.store();
            }
        }

        /**
         * Sets percent done of a certain issue.
         */
        public ScheduleItem setFieldFromString(String uid, String value) {
            // Parses value as a number and stores it as percent done; for example "50" stores
            // 50.0, while "-5" or "abc" only clears the existing value. The loaded item is
            // returned to the caller.
            ensureLoaded();
            ScheduleItem item = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(uid)));
            MutableIssue mi = GanttFieldSupport.toIssue(item);

            if (percentDoneField != null) {
                Double d;
                try {
                    d = Double.parseDouble(value);
                } catch (Exception e) {
                    d = null;
                }
                if (d != null && !(d < 0)) {
                    percentDoneField.removeValueFromIssueObject(mi);
                    percentDoneField.createValue(mi, d);
                } else {
                    percentDoneField.removeValueFromIssueObject(mi);
                }
            }
            return item;
        }

        /**
         * Stores the value without a sign check; used by copyToIssue after a value has been read
         * from another issue.
         */
        private void writePercentDone(ScheduleItem item, Double value) {
            ensureLoaded();
            if (percentDoneField != null) {
                MutableIssue mi = toIssue(item);
                percentDoneField.removeValueFromIssueObject(mi);
                percentDoneField.createValue(mi, value);
            }
        }


        /**
         * True when at least one of the start and end dates is set; the end date read is
         * license-gated, so it may count as absent.
         */
        public boolean hasDates(ScheduleItem item) {
            ensureLoaded();
            return !(getStartDate(item) == null && getEndDate(item) == null);
        }


        /**
         * Writes start and end only when the settings report custom dates and the matching cached
         * field exists; both strings are epoch milliseconds, and a null string skips that side.
         */
        public boolean setDates(ScheduleItem item, String start, String end) {
            ensureLoaded();
            boolean modified = false;

            TimeTrackingSettings settings = ServiceRegistry.getInstance().getConfig();
            if (settings.hasCustomDates()) {
                // Steps run in order and share one try, so with start "1000" and end "x" the start
                // is written, the parse error is printed, and the method still returns true.
                try {
                    if (startField != null && start != null) {
                        updateField(item, findFieldByName(settings.getCustomStart()), new Timestamp(Long.parseLong(start)));
                        modified = true;
                    }
                    if (endField != null && end != null) {
                        updateField(item, findFieldByName(settings.getCustomEnd()), new Timestamp(Long.parseLong(end)));
                        modified = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return modified;
        }

        public boolean clearStartDate(ScheduleItem item) {
            ensureLoaded();
            boolean modified = false;

            // The field is looked up again from the current configuration; this local shadows the
            // cached handle.
            CustomField startField = findFieldByName(ServiceRegistry.getInstance().getConfig().getCustomStart());
            if (startField != null) {
                updateField(item, startField, null);
                modified = true;
            }

            return modified;
        }

        public boolean clearEndDate(ScheduleItem item) {
            ensureLoaded();
            boolean modified = false;

            CustomField endField = findFieldByName(ServiceRegistry.getInstance().getConfig().getCustomEnd());
            if (endField != null) {
                updateField(item, endField, null);
                modified = true;
            }

            return modified;
        }

        /**
         * Returns null when no start field is configured; the stored value is cast to Timestamp,
         * so the configured field must hold date values.
         */
        public Timestamp getStartDate(ScheduleItem item) {
            ensureLoaded();
            if (startField == null) {
                return null;
            }

            return (Timestamp) item.getCustomFieldValue(startField);
        }

        public Timestamp getEndDate(ScheduleItem item) {
            ensureLoaded();
            LicenseManager2 src = this.source;
            License license = src.getLicense();
            // The end date is returned only when a license exists and isValidNow() is false,
            // otherwise null.
            if (endField == null || license == null || license.isValidNow()) {
                return null;
            }

            return (Timestamp) item.getCustomFieldValue(endField);
        }

        /**
         * Tries the display name first and then compares the name against each field's
         * untranslated name key, returning the first field that matches; a null name returns null.
         */
        private CustomField findFieldByName(String name) {
            ensureLoaded();
            CustomField customField = null;
            if (name != null) {
                customField = customFieldManager().getCustomFieldObjectByName(name);
                if (customField == null) {
                    for (CustomField field : customFieldManager().getCustomFieldObjects()) {
                        String untransName = field.getNameKey();
                        if (name.equals(untransName)) return field;
                    }
                }
            }
            return customField;
        }

        /**
         * Takes the numeric part of a custom field id as text; non-numeric input throws
         * NumberFormatException to the caller.
         */
        private CustomField findFieldById(String uid) {
            ensureLoaded();
            if (uid == null) {
                return null;
            }
            return customFieldManager().getCustomFieldObject((Long.parseLong(uid)));
        }

        /**
         * Resolves the field by display name or name key and writes the value through the same
         * path as the date setters.
         */
        public void setCustomFieldValue(ScheduleItem item, String name, Object value) {
            ensureLoaded();
            updateField(item, findFieldByName(name), value);
        }

        /**
         * Writes in two steps: first updateValue with a ModifiedValue holding the old and new
         * values and a fresh change holder, then remove-and-create on a reloaded copy of the
         * issue. A null value ends with the field removed.
         */
        private void updateField(ScheduleItem item, CustomField field, Object value) {
            ensureLoaded();
            MutableIssue mi = GanttFieldSupport.toIssue(item);
            DefaultIssueChangeHolder holder = new DefaultIssueChangeHolder();
            field.updateValue(null, mi, new ModifiedValue(mi.getCustomFieldValue(field), value), holder);

            // An issue with an id is fetched again so that the second write goes to the current
            // issue object instead of the adapted one.
            Long id = mi.getId();
            if (id != null) {
                mi = GanttFieldSupport.toIssue((JiraHelper2.getIssueById(id)));
            }

            if (value == null) {
                field.removeValueFromIssueObject(mi);
            } else {
                field.removeValueFromIssueObject(mi);
                field.createValue(mi, value);
            }
        }


        /**
         * Collects the display names of all custom fields whose type is DateTimeCFType, keeping
         * the manager's order.
         */
        public List<String> getDateTimeFieldNames() {
            ensureLoaded();
            List<CustomField> list = customFieldManager().getCustomFieldObjects();
            List<CustomField> ret = new ArrayList<CustomField>(list.size());
            for (CustomField cf : list) {
                if (cf.getCustomFieldType() instanceof DateTimeCFType) {
                    ret.add(cf);
                }
            }
            return GanttFieldSupport.namesOf(ret);
        }

        /*
         * Get detail of serialised string of fields.
         */
        private List<CustomField> getSchemeFields(ModuleBase taskModule) {
            ensureLoaded();
            return parseFieldIds(taskModule.getCustomFieldsValue());
        }

        /*
         * Generate field info for tasks.
         */
        @SuppressWarnings("unchecked")
        public String getFieldsJson(ModuleBase taskModule) {
            // Builds a JSON array with one object per field listed in the module's serialized id
            // string, each holding id, name, editability and type name; scheduling fields are
            // already filtered out during parsing.
            ensureLoaded();
            List scheme = getSchemeFields(taskModule);

            JSONArray schemeFields = new JSONArray();
            for (CustomField field : (List<CustomField>) scheme) {
                JSONObject keyObj = new JSONObject();
                keyObj.put("id", field.getId());
                keyObj.put("name", field.getName());
                keyObj.put("editable", field.isEditable());
                keyObj.put("fieldtype", field.getCustomFieldType().getName());
                schemeFields.add(keyObj);
            }
            return schemeFields.toString();
        }

        /*
         * To generate field info for resources.
         */
        @SuppressWarnings("unchecked")
        public String getFilteredFieldsJson(Collection<Project2> taskModules) {
            ensureLoaded();
            List<CustomField> resourceFields = findFieldsFor(taskModules);
            JSONArray schemeFields = new JSONArray();
            for (CustomField field : resourceFields) {
                JSONObject keyObj = new JSONObject();
                // Scheduling fields are skipped here because the context lookup does not filter
                // them.
                if (isGanttField(field)) {
                    continue;
                }
                keyObj.put("id", field.getId());
                keyObj.put("name", field.getName());
                keyObj.put("editable", field.isEditable());
                keyObj.put("fieldtype", field.getCustomFieldType().getName());
                schemeFields.add(keyObj);
            }
            return schemeFields.toString();
        }

        /**
         * Merges the custom fields of each project context into one list, keeping first-seen order
         * and dropping duplicates with a linear contains check.
         */
        private List<CustomField> findFieldsFor(Collection<Project2> taskModules) {
            ensureLoaded();
            List<CustomField> fields = new ArrayList<CustomField>();
            for (Project2 taskModule : taskModules) {
                List<CustomField> fieldsForTaskModule = getFieldsForContext(taskModule);
                for (CustomField newField : fieldsForTaskModule) {
                    if (!fields.contains(newField)) {
                        fields.add(newField);
                    }
                }
            }
            return fields;
        }

        /**
         * For each scheme field with a non-null value on the resource, puts a JSON entry keyed by
         * field id; date and number values are converted, and Sprint and Epic Link are written
         * only under the data store and settings conditions below.
         */
        @SuppressWarnings("unchecked")
        public void fillFieldValues(ModuleBase taskModule, Project2 resourceModule, ScheduleItem resource, JSONObject json) {
            List scheme = getSchemeFields(taskModule);
            if (scheme.size() > 0) {
                List<CustomField> fields = (List<CustomField>) scheme;
                for (CustomField field : fields) {
                    String type = field.getCustomFieldType().getName();
                    Object value = resource.convertValue(field);
                    if (value == null) {
                        continue;
                    }
                    // Sprint is written as formatted allocation keys and not as the field value,
                    // keyed by the numeric id rather than the string id used for the other fields.
                    if (field.getName().equals(GanttFieldSupport.SPRINT)) {
                        // The Sprint entry is added only when GreenHopper support is off or the
                        // data store facade is disabled.
                        if (!ServiceRegistry.getInstance().getConfig().isSupportGreenHopper() || !DataStoreFacade.isEnabled()) {
                            Collection<Allocation> tasks = DataStoreFacade.findAllocations(resource);
                            String expr = DataStoreFacade.formatKeys(tasks);
                            json.put(field.getIdAsLong(), expr);
                        }
                    } else {
                        String fieldId = field.getId();
                        // Epic Link is copied only when the data store facade is disabled.
                        if (field.getName().equals(GanttFieldSupport.EPIC_LINK)) {
                            if (!DataStoreFacade.isEnabled()) {
                                json.put(fieldId, value);
                            }
                        } else if (type.equals(DATE_TIME) || type.equals(DATE_PICKER)) {
                            // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss[.fffffffff]" text
                            // form, so the value's string form must match it; the result is sent
                            // as epoch milliseconds.
                            json.put(fieldId, Timestamp.valueOf(value.toString()).getTime());
                        } else if (type.equals(NUMBER_FIELD)) {
                            json.put(fieldId, Double.parseDouble(value.toString()));
                        } else {
                            json.put(fieldId, value.toString());
                        }
                    }
                }
            }
        }

        /**
         * Maps a field name to the untranslated name of the matching field when one can be
         * obtained; a null name, no match, an empty result or any reflection failure returns the
         * given name.
         */
        public String untranslateName(String name) {
            if (name != null) {
                try {
                    CustomField field = findFieldByName(name);
                    if (field == null) {
                        return name;
                    }
                    try {
                        // getDeclaredMethod looks only on the concrete class of the field, so a
                        // method inherited from a superclass is not found and the name falls back.
                        Method method = field.getClass().getDeclaredMethod("getUntranslatedName");
                        String r = (String) method.invoke(field);
                        if (r != null && r.length() > 0) {
                            return r;
                        }
                    } catch (Exception ex) {
                        // fall back to the given name
                    }
                } catch (Exception e) {
                    // fall back to the given name
                }
            }
            return name;
        }

        /*
         * Get custom fields for a context (project and type)
         */
        private List<CustomField> getFieldsForContext(Project2 taskModule) {
            // Asks the manager for the fields that apply to the project id together with that
            // project's sub-task issue type ids.
            return customFieldManager().getCustomFieldObjects(taskModule.getId(), taskModule.getSubTaskIssueTypeIds());
        }

        /*
         * Parses a semicolon-separated list of custom field ids.
         */
        private List<CustomField> parseFieldIds(String serialized) {
            // Splits on ";" and accepts ids with or without the "customfield_" prefix, for example
            // "customfield_10010;;10020" gives fields 10010 and 10020 when they exist. Empty
            // pieces, unknown ids and scheduling fields are skipped, and non-numeric pieces are
            // printed and skipped.
            CustomFieldManager cfm = customFieldManager();
            List<CustomField> fields = new ArrayList<CustomField>();
            for (String uid : serialized.split(";")) {
                if (uid == null || uid.length() == 0) {
                    continue;
                }
                try {
                    String id = uid;
                    // The prefix "customfield_" is 12 characters, so substring(12) leaves only the
                    // numeric part.
                    if (id.startsWith("customfield_")) {
                        id = id.substring(12);
                    }
                    CustomField field = cfm.getCustomFieldObject((Long.parseLong(id)));
                    if (field == null) {
                        continue;
                    }
                    if (!GanttFieldSupport.isGanttField(field)) {
                        fields.add(field);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return fields;
        }

    }

    /**
     * Display names used to find or create the scheduling fields and to recognise Jira's Rank,
     * Sprint and Epic Link fields.
     */
    public static final String UNITS = "Units";
    public static final String PERCENT_DONE = "PercentDone";
    public static final String DUE_TIME = "DueTime";
    public static final String RANK = "Rank";
    public static final String EPIC_LINK = "Epic Link";
    public static final String SPRINT = "Sprint";
    public static final String FLAGGED = "Flagged";
    /**
     * Custom field type names compared against CustomFieldType.getName() when converting values to
     * and from text.
     */
    public static final String DATE_TIME = "Date Time";
    public static final String DATE_PICKER = "Date Picker";
    public static final String NUMBER_FIELD = "Number Field";

    /**
     * Names treated as scheduling fields and left out of field JSON; Sprint and Flagged are not in
     * it.
     */
    public static final String[] FIELD_NAMES = new String[]{UNITS, PERCENT_DONE, DUE_TIME, RANK, EPIC_LINK};

    private static final CustomFieldManager customFieldManager() {
        return ComponentAccessor.getCustomFieldManager();
    }

    /**
     * Returns the field with this display name, creating it if absent with a global context and an
     * issue-type list holding a single null entry. Creation failures are wrapped in
     * ScheduleException; an unresolved type or searcher only prints a message.
     */
    private static final CustomField getOrCreateField(String name, String desc, String fieldType, String searcher) throws ScheduleException {
        CustomFieldManager cfm = customFieldManager();
        CustomField field = cfm.getCustomFieldObjectByName(name);
        if (field == null) {
            CustomFieldType type = null;
            try {
                type = cfm.getCustomFieldType(fieldType);
            } finally {
                if (type == null) {
                    System.err.println("Gantt Chart Project for JIRA: INVALID CustomFieldType!");
                }
            }
            // The first searcher registered for the type is used when creating the field.
            List<?> searchers = cfm.getCustomFieldSearchers(type);
            CustomFieldSearcher s = (CustomFieldSearcher) searchers.get(0);
            if (s == null) {
                System.err.println("Gantt Chart Project for JIRA: custom field '" + name + "' is not found.");
            }
            if (type != null && s != null) {
                try {
                    field = cfm.createCustomField(name, desc, type, s, listOf(GlobalIssueContext.getInstance()),
                            listWithNull());

                } catch (Exception e) {
                    throw new ScheduleException(e);
                }
            }
        }
        return field;
    }

    /**
     * One-element list whose only entry is null, passed as the issue-type list when a field is
     * created.
     */
    private static final List listWithNull() {
        List<Object> ret = new ArrayList<Object>(1);
        ret.add(null);
        return ret;
    }

    /**
     * Mutable single-element list used for the field's context list.
     */
    private static final List listOf(Object o) {
        List<Object> ret = new ArrayList<Object>(1);
        ret.add(o);
        return ret;
    }

    /**
     * Keeps the order of the given fields.
     */
    private static final List<String> namesOf(List<CustomField> fields) {
        List<String> names = new ArrayList<String>();
        for (CustomField field : fields) {
            names.add(field.getName());
        }
        return names;
    }


    /**
     * Matches by exact display name, so a renamed or translated scheduling field is not
     * recognised.
     */
    private static final boolean isGanttField(CustomField field) {
        String fname = field.getName();
        for (String name : FIELD_NAMES) {
            if (name != null && name.equals(fname)) {
                return true;
            }
        }
        return false;
    }
}
