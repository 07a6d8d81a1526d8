// The stand-in's JQL: the clauses a query is built or parsed into, their JQL text, and how they select issues.
package stubs.jira;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields: project, fixVersion, component, resolution, issuetype (type), status, priority, key
 * (issuekey, id), parent, assignee, reporter, labels, duedate, created, updated and custom fields
 * (cf[10001], customfield_10001 or the field's name, quoted where it has spaces); each matches an
 * issue's ids, keys or names, case-insensitive, and numbers by value. Operators: =, in, != and not
 * in (which, as in Jira, never select an issue whose field is empty), is empty (is null, = empty, = null), is not empty, and &lt;, &lt;=, &gt;, &gt;= on numbers and on
 * dates (a yyyy-MM-dd value compares by day); AND, OR and parentheses; ORDER BY key ASC or DESC.
 */
public final class Jql {
	private Jql() {
	}

	/** Parses JQL text; throws IllegalArgumentException with the reason when it is not valid. */
	public static QueryImpl parse(String jql) {
		return new Parser(jql).query();
	}

	// ---- clauses ----

	abstract static class Node implements Clause {
		abstract boolean matches(IssueImpl issue);
	}

	static final class Terminal extends Node {
		final String field;
		final String operator;
		final List<String> values;

		Terminal(String field, String operator, List<String> values) {
			this.field = field;
			this.operator = operator;
			this.values = values;
		}

		boolean matches(IssueImpl issue) {
			List<String> actual = values(issue, field);
			if (operator.equals("is empty")) {
				return actual.isEmpty();
			}
			if (operator.equals("is not empty")) {
				return !actual.isEmpty();
			}
			boolean any = false;
			for (String value : values) {
				for (String a : actual) {
					any |= operator.matches("[<>]=?") ? compares(a, value, operator) : same(a, value);
				}
			}
			return operator.equals("!=") || operator.equals("not in") ? !any && !actual.isEmpty() : any;
		}

		public String toString() {
			String name = quote(field);
			if (operator.startsWith("is")) {
				return name + " " + operator.replace("empty", "EMPTY");
			}
			if (operator.endsWith("in")) {
				List<String> quoted = new ArrayList<String>();
				for (String value : values) {
					quoted.add(quote(value));
				}
				return name + " " + operator + " (" + join(quoted, ", ") + ")";
			}
			return name + " " + operator + " " + quote(values.get(0));
		}
	}

	static final class Junction extends Node {
		final String operator;
		final List<Node> children;

		Junction(String operator, List<Node> children) {
			this.operator = operator;
			this.children = children;
		}

		boolean matches(IssueImpl issue) {
			boolean and = operator.equals("AND");
			for (Node child : children) {
				if (child.matches(issue) != and) {
					return !and;
				}
			}
			return and;
		}

		public String toString() {
			List<String> parts = new ArrayList<String>();
			for (Node child : children) {
				boolean nest = child instanceof Junction && !((Junction) child).operator.equals(operator);
				parts.add(nest ? "(" + child + ")" : child.toString());
			}
			return join(parts, " " + operator + " ");
		}
	}

	static Node junction(String operator, List<Node> nodes) {
		return nodes.isEmpty() ? null : nodes.size() == 1 ? nodes.get(0) : new Junction(operator, nodes);
	}

	private static boolean same(String actual, String wanted) {
		if (actual.equalsIgnoreCase(wanted)) {
			return true;
		}
		try {
			return Double.parseDouble(actual) == Double.parseDouble(wanted);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Numbers by value, else dates or text cut to the length of the wanted value (so 2024-01-05 is a whole day). */
	private static boolean compares(String actual, String wanted, String operator) {
		int c;
		try {
			c = Double.compare(Double.parseDouble(actual), Double.parseDouble(wanted));
		} catch (NumberFormatException e) {
			// A relative date such as -1d is compared here as plain text, whereas Jira reads it as
			// an offset from the current time.
			c = actual.substring(0, Math.min(actual.length(), wanted.length())).compareTo(wanted);
		}
		return operator.startsWith("<") ? c < 0 || c == 0 && operator.endsWith("=") : c > 0 || c == 0 && operator.endsWith("=");
	}

	/** The ids, keys and names (dates: as yyyy-MM-dd HH:mm:ss) an issue has in a field: empty when the field is empty. */
	static List<String> values(IssueImpl issue, String field) {
		String f = field.toLowerCase();
		List<String> result = new ArrayList<String>();
		if (f.equals("project")) {
			Project project = issue.getProjectObject();
			Collections.addAll(result, project.getId().toString(), project.getKey(), project.getName());
		} else if (f.equals("fixversion")) {
			for (Version version : issue.getFixVersions()) {
				Collections.addAll(result, version.getId().toString(), version.getName());
			}
		} else if (f.equals("component")) {
			for (ProjectComponent component : issue.getComponentObjects()) {
				Collections.addAll(result, component.getId().toString(), component.getName());
			}
		} else if (f.equals("resolution")) {
			constant(result, Store.get().resolutions.get(issue.getResolutionId()));
		} else if (f.equals("issuetype") || f.equals("type")) {
			constant(result, (Constant) issue.getIssueTypeObject());
		} else if (f.equals("status")) {
			constant(result, (Constant) issue.getStatusObject());
		} else if (f.equals("priority")) {
			constant(result, (Constant) issue.getPriorityObject());
		} else if (f.equals("key") || f.equals("issuekey") || f.equals("id")) {
			Collections.addAll(result, issue.getId().toString(), issue.getKey());
		} else if (f.equals("parent")) {
			IssueImpl parent = Store.get().issue(issue.getParentId());
			if (parent != null) {
				Collections.addAll(result, parent.getId().toString(), parent.getKey());
			}
		} else if (f.equals("assignee") || f.equals("reporter")) {
			Users.UserImpl user = (Users.UserImpl) (f.equals("assignee") ? issue.getAssignee() : issue.getReporter());
			if (user != null) {
				Collections.addAll(result, user.getName(), user.getKey());
			}
		} else if (f.equals("duedate") || f.equals("created") || f.equals("updated")) {
			Object date = issue.row.get(f);
			if (date != null) {
				result.add(date.toString());
			}
		} else if (f.equals("labels")) {
			for (Label label : issue.labels) {
				result.add(label.getLabel());
			}
		} else {
			Object value = issue.getCustomFieldValue(customField(field));
			for (Object v : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
				if (v != null) {
					result.add(v.toString());
				}
			}
		}
		return result;
	}

	private static void constant(List<String> result, Constant constant) {
		if (constant != null) {
			Collections.addAll(result, constant.getId(), constant.getName());
		}
	}

	static CustomField customField(String field) {
		Matcher m = Pattern.compile("(?:cf\\[|customfield_)(\\d+)\\]?").matcher(field);
		for (Fields.CustomFieldImpl custom : Store.get().customFields.values()) {
			if (m.matches() ? custom.getIdAsLong().toString().equals(m.group(1)) : custom.getName().equalsIgnoreCase(field)) {
				return custom;
			}
		}
		throw new IllegalArgumentException("Field '" + field + "' does not exist");
	}

	private static String quote(String s) {
		return s.matches("[\\w.\\[\\]-]+") ? s : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder s = new StringBuilder();
		for (String part : parts) {
			s.append(s.length() == 0 ? "" : separator).append(part);
		}
		return s.toString();
	}

	// ---- queries ----

	public static final class QueryImpl implements Query {
		final Node where;
		final List<SortOrder> keyOrder;

		public QueryImpl(Clause where, List<SortOrder> keyOrder) {
			this.where = (Node) where;
			this.keyOrder = keyOrder;
		}

		boolean matches(IssueImpl issue) {
			return where == null || where.matches(issue);
		}

		/** The selected issues in the query's order (by key when it has one, else as stored). */
		List<IssueImpl> select(Collection<IssueImpl> issues) {
			List<IssueImpl> result = new ArrayList<IssueImpl>();
			for (IssueImpl issue : issues) {
				if (matches(issue)) {
					result.add(issue);
				}
			}
			if (!keyOrder.isEmpty()) {
				// Only the first sort order is used, so further orders added through issueKey have
				// no effect, whereas Jira applies each ORDER BY entry in turn.
				final boolean asc = keyOrder.get(0) == SortOrder.ASC;
				Collections.sort(result, new Comparator<IssueImpl>() {
					public int compare(IssueImpl a, IssueImpl b) {
						String[] ka = a.getKey().split("-");
						String[] kb = b.getKey().split("-");
						int c = ka[0].compareTo(kb[0]);
						c = c != 0 ? c : Long.valueOf(ka[1]).compareTo(Long.valueOf(kb[1]));
						return asc ? c : -c;
					}
				});
			}
			return result;
		}

		public String getQueryString() {
			// Always renders JQL from the clauses and key order, while Jira's Query returns the
			// text it was parsed from, and null for a query built in code.
			String order = keyOrder.isEmpty() ? "" : "ORDER BY key " + keyOrder.get(0);
			return where == null ? order : order.length() == 0 ? where.toString() : where + " " + order;
		}

		public String toString() {
			return getQueryString();
		}
	}

	// ---- builders ----

	public static final class ClauseBuilder implements JqlClauseBuilder {
		private final JqlQueryBuilder parent;
		private final List<Node> and = new ArrayList<Node>();

		public ClauseBuilder(JqlQueryBuilder parent) {
			this.parent = parent;
		}

		JqlClauseBuilder add(Node node) {
			and.add(node);
			return this;
		}

		public JqlClauseBuilder project(Long... projectIds) {
			return in("project", projectIds);
		}

		public JqlClauseBuilder fixVersion(Long versionId) {
			return add(new Terminal("fixVersion", "=", Collections.singletonList(versionId.toString())));
		}

		public JqlClauseBuilder component(Long... componentIds) {
			return in("component", componentIds);
		}

		private JqlClauseBuilder in(String field, Long[] ids) {
			List<String> values = new ArrayList<String>();
			for (Long id : ids) {
				values.add(id.toString());
			}
			return add(new Terminal(field, values.size() == 1 ? "=" : "in", values));
		}

		public ConditionBuilder resolution() {
			return field("resolution");
		}

		public ConditionBuilder field(String jqlName) {
			return new Condition(this, jqlName);
		}

		public ConditionBuilder customField(Long id) {
			return field("cf[" + id + "]");
		}

		public JqlClauseBuilder addClause(Clause clause) {
			return add((Node) clause);
		}

		public JqlClauseBuilder and() {
			return this;
		}

		public JqlClauseBuilder defaultAnd() {
			return this;
		}

		public JqlQueryBuilder endWhere() {
			return parent;
		}

		public Clause buildClause() {
			return junction("AND", new ArrayList<Node>(and));
		}

		public Query buildQuery() {
			return parent != null ? parent.buildQuery() : new QueryImpl(buildClause(), new ArrayList<SortOrder>());
		}
	}

	static final class Condition implements ConditionBuilder {
		private final ClauseBuilder builder;
		private final String field;

		Condition(ClauseBuilder builder, String field) {
			this.builder = builder;
			this.field = field;
		}

		public JqlClauseBuilder eq(String value) {
			return builder.add(new Terminal(field, "=", Collections.singletonList(value)));
		}

		public JqlClauseBuilder eq(Long value) {
			return eq(value.toString());
		}

		public JqlClauseBuilder in(Long... values) {
			List<String> strings = new ArrayList<String>();
			for (Long value : values) {
				strings.add(value.toString());
			}
			return builder.add(new Terminal(field, "in", strings));
		}

		public JqlClauseBuilder isNotEmpty() {
			return builder.add(new Terminal(field, "is not empty", Collections.<String>emptyList()));
		}
	}

	public static final class OrderBuilder implements JqlOrderByBuilder {
		private final JqlQueryBuilder parent;
		private final List<SortOrder> keyOrder = new ArrayList<SortOrder>();

		public OrderBuilder(JqlQueryBuilder parent) {
			this.parent = parent;
		}

		public List<SortOrder> orders() {
			return new ArrayList<SortOrder>(keyOrder);
		}

		public JqlOrderByBuilder issueKey(SortOrder order) {
			keyOrder.add(order);
			return this;
		}

		public JqlOrderByBuilder clear() {
			keyOrder.clear();
			return this;
		}

		public JqlQueryBuilder endOrderBy() {
			return parent;
		}

		public Query buildQuery() {
			return parent.buildQuery();
		}
	}

	// ---- parser ----

	private static final class Parser {
		private static final Pattern TOKEN = Pattern.compile(
				"\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|[<>]=?|[=(),]|cf\\[\\d+\\]|[^\\s=!<>(),\"']+)");
		private final List<String> tokens = new ArrayList<String>();
		private int pos;

		Parser(String jql) {
			Matcher m = TOKEN.matcher(jql);
			int end = 0;
			while (m.find() && m.start() == end) {
				tokens.add(m.group(1));
				end = m.end();
			}
			if (jql.substring(end).trim().length() > 0) {
				throw new IllegalArgumentException("Error in the JQL query at character " + end);
			}
		}

		QueryImpl query() {
			Node where = peek() == null || is("order") ? null : or();
			List<SortOrder> order = new ArrayList<SortOrder>();
			if (accept("order")) {
				expect("by");
				String field = next();
				// Only a single key or issuekey sort is accepted, and anything after it fails as
				// an unexpected token, unlike Jira, which sorts by any orderable field and takes
				// several.
				if (!Arrays.asList("key", "issuekey").contains(field.toLowerCase())) {
					throw new IllegalArgumentException("Ordering by '" + field + "' is not supported");
				}
				if (!accept("asc")) {
					order.add(accept("desc") ? SortOrder.DESC : SortOrder.ASC);
				} else {
					order.add(SortOrder.ASC);
				}
			}
			if (peek() != null) {
				throw new IllegalArgumentException("Expected the end of the query but found '" + peek() + "'");
			}
			return new QueryImpl(where, order);
		}

		private Node or() {
			List<Node> nodes = new ArrayList<Node>();
			nodes.add(and());
			while (accept("or")) {
				nodes.add(and());
			}
			return junction("OR", nodes);
		}

		private Node and() {
			List<Node> nodes = new ArrayList<Node>();
			nodes.add(unary());
			while (accept("and")) {
				nodes.add(unary());
			}
			return junction("AND", nodes);
		}

		/**
		 * A clause here is only a field, an operator and values, or a parenthesised group. A
		 * leading NOT, the ~ and !~ operators, WAS or CHANGED, and functions such as currentUser()
		 * all end in an IllegalArgumentException, though Jira's JQL accepts them.
		 */
		private Node unary() {
			if (accept("(")) {
				Node node = or();
				expect(")");
				return node;
			}
			String field = value();
			if (!field.matches("(?i)project|fixversion|component|resolution|issuetype|type|status|priority|key|issuekey|id|parent|assignee|reporter|labels|duedate|created|updated")) {
				customField(field);
			}
			if (accept("is")) {
				boolean not = accept("not");
				if (!accept("empty") && !accept("null")) {
					throw new IllegalArgumentException("Expected EMPTY after IS in '" + field + "'");
				}
				return new Terminal(field, not ? "is not empty" : "is empty", Collections.<String>emptyList());
			}
			boolean not = accept("not");
			if (accept("in")) {
				expect("(");
				List<String> values = new ArrayList<String>();
				values.add(value());
				while (accept(",")) {
					values.add(value());
				}
				expect(")");
				return new Terminal(field, not ? "not in" : "in", values);
			}
			if (!not && (is("=") || is("!=") || peek() != null && peek().matches("[<>]=?"))) {
				String operator = next();
				if (operator.endsWith("=") && peek() != null && peek().matches("(?i)empty|null")) {
					next();
					return new Terminal(field, operator.equals("=") ? "is empty" : "is not empty", Collections.<String>emptyList());
				}
				return new Terminal(field, operator, Collections.singletonList(value()));
			}
			throw new IllegalArgumentException("Expected an operator after '" + field + "'");
		}

		private String value() {
			String token = next();
			if (token.startsWith("\"") || token.startsWith("'")) {
				return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
			}
			if (token.matches("[=(),<>]|[!<>]=")) {
				throw new IllegalArgumentException("Expected a value but found '" + token + "'");
			}
			return token;
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private boolean is(String token) {
			return token.equalsIgnoreCase(peek());
		}

		private boolean accept(String token) {
			if (is(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String token) {
			if (!accept(token)) {
				throw new IllegalArgumentException("Expected '" + token + "' but found '" + peek() + "'");
			}
		}

		private String next() {
			if (peek() == null) {
				throw new IllegalArgumentException("The query ends too early");
			}
			return tokens.get(pos++);
		}
	}
}
