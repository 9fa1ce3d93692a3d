// Replacement for the AWS SDK's AmazonSimpleDBClient: SimpleDB kept in this process's memory, one
// store shared by every client instance, sync and async. Endpoint, credentials and configuration
// are taken and used for nothing; nothing goes to the network.
// As on the service, a domain must be created (createDomain, which may be repeated) before its
// items are put, read or selected; a call on a missing domain is an AmazonServiceException
// (NoSuchDomain). An item holds attributes of one or more values and is gone when its last value
// is. select reads: select * | itemName() | a,`b` from Domain | `Domain` [where ...] [limit N],
// where joins name = 'v', name like '%v%' and itemName() = 'v' with and, or and intersection (and
// binds tightest, intersection loosest); '' in a literal is a quote, `` in a back-quoted name a
// back quote; keywords in any case. A multi-valued attribute matches when any value does. An
// expression it can't read is an AmazonServiceException (InvalidQueryExpression). As on the
// service, a select answers a page at a time (100 items, or N of a limit N) and hands a NextToken
// while more match.
// From its first use in a run the store holds what the service held: the domains and items of
// service-content.tsv beside this class (provision()).
package com.amazonaws.services.simpledb;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesResult;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.ListDomainsRequest;
import com.amazonaws.services.simpledb.model.ListDomainsResult;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;
import com.amazonaws.services.simpledb.model.UpdateCondition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class AmazonSimpleDBClient implements AmazonSimpleDB {

	// domain -> item -> attribute -> values; items, attributes and values keep their put order
	private static final TreeMap<String, Map<String, Map<String, Set<String>>>> STORE =
			new TreeMap<String, Map<String, Map<String, Set<String>>>>();

	static {
		provision();
	}

	/**
	 * Creates the domains of service-content.tsv and puts its items, beside what the store holds:
	 * a line is a domain, then an item name and Attribute=value pairs, split by tabs.
	 */
	public static void provision() {
		AmazonSimpleDBClient client = new AmazonSimpleDBClient(null);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				AmazonSimpleDBClient.class.getResourceAsStream("service-content.tsv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\t");
				client.createDomain(new CreateDomainRequest(fields[0]));
				List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
				for (int i = 2; i < fields.length; i++) {
					String[] pair = fields[i].split("=", 2);
					attributes.add(new ReplaceableAttribute().withName(pair[0]).withValue(pair[1]));
				}
				if (fields.length > 2) {
					client.putAttributes(new PutAttributesRequest(fields[0], fields[1], attributes));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public AmazonSimpleDBClient(BasicAWSCredentials credentials) {
		this(credentials, new ClientConfiguration());
	}

	public AmazonSimpleDBClient(BasicAWSCredentials credentials, ClientConfiguration configuration) {
	}

	public void setEndpoint(String endpoint) {
	}

	public ListDomainsResult listDomains() {
		return listDomains(new ListDomainsRequest());
	}

	// Names in alphabetical order, 100 a page unless asked for fewer; the token names the first
	// domain of the next page.
	public ListDomainsResult listDomains(ListDomainsRequest request) {
		int max = request.getMaxNumberOfDomains() == null ? 100 : request.getMaxNumberOfDomains();
		if (max < 1 || max > 100) {
			throw error("InvalidParameterValue", "MaxNumberOfDomains must be between 1 and 100.");
		}
		synchronized (STORE) {
			List<String> names = new ArrayList<String>((request.getNextToken() == null ? STORE
					: STORE.tailMap(request.getNextToken())).keySet());
			String next = names.size() > max ? names.get(max) : null;
			return new ListDomainsResult(new ArrayList<String>(names.subList(0, Math.min(max, names.size()))), next);
		}
	}

	public void createDomain(CreateDomainRequest request) {
		String name = required(request.getDomainName(), "DomainName");
		synchronized (STORE) {
			if (!STORE.containsKey(name)) {
				STORE.put(name, new LinkedHashMap<String, Map<String, Set<String>>>());
			}
		}
	}

	public void deleteDomain(DeleteDomainRequest request) {
		synchronized (STORE) {
			STORE.remove(required(request.getDomainName(), "DomainName"));
		}
	}

	// Attributes put with replace lose their old values first; the others gain the value.
	public void putAttributes(PutAttributesRequest request) {
		String itemName = required(request.getItemName(), "ItemName");
		if (request.getAttributes() == null || request.getAttributes().isEmpty()) {
			throw error("MissingParameter", "The request must contain the parameter Attribute.Name");
		}
		for (ReplaceableAttribute a : request.getAttributes()) {
			required(a.getName(), "Attribute.Name");
			if (a.getValue() == null) throw error("MissingParameter", "The request must contain the parameter Attribute.Value"); // "" is a value
		}
		synchronized (STORE) {
			Map<String, Map<String, Set<String>>> items = domain(request.getDomainName());
			Map<String, Set<String>> item = items.get(itemName);
			UpdateCondition expected = request.getExpected();
			if (expected != null) {
				Set<String> values = item == null ? null : item.get(expected.getName());
				boolean holds = expected.getExists() ? values != null && values.size() == 1
						&& values.contains(expected.getValue()) : values == null;
				if (!holds) {
					throw error("ConditionalCheckFailed", "Conditional check failed. Attribute ("
							+ expected.getName() + ") value is not as expected.");
				}
			}
			if (item == null) {
				item = new LinkedHashMap<String, Set<String>>();
				items.put(itemName, item);
			}
			for (ReplaceableAttribute a : request.getAttributes()) {
				if (a.getReplace()) {
					item.remove(a.getName());
				}
			}
			for (ReplaceableAttribute a : request.getAttributes()) {
				Set<String> values = item.get(a.getName());
				if (values == null) {
					values = new LinkedHashSet<String>();
					item.put(a.getName(), values);
				}
				values.add(a.getValue());
			}
		}
	}

	public void deleteAttributes(DeleteAttributesRequest request) {
		String itemName = required(request.getItemName(), "ItemName");
		synchronized (STORE) {
			Map<String, Map<String, Set<String>>> items = domain(request.getDomainName());
			Map<String, Set<String>> item = items.get(itemName);
			if (item == null) {
				return;
			}
			if (request.getAttributes().isEmpty()) {
				item.clear();
			}
			for (Attribute a : request.getAttributes()) {
				Set<String> values = item.get(a.getName());
				if (values != null && a.getValue() != null) {
					values.remove(a.getValue());
				}
				if (values != null && (a.getValue() == null || values.isEmpty())) {
					item.remove(a.getName());
				}
			}
			if (item.isEmpty()) {
				items.remove(itemName);
			}
		}
	}

	public GetAttributesResult getAttributes(GetAttributesRequest request) {
		String itemName = required(request.getItemName(), "ItemName");
		synchronized (STORE) {
			Map<String, Set<String>> item = domain(request.getDomainName()).get(itemName);
			List<String> names = request.getAttributeNames();
			return new GetAttributesResult(attributes(item, names.isEmpty() ? null : names));
		}
	}

	// Matches in put order, a page at a time; the token names the first item of the next page.
	public SelectResult select(SelectRequest request) {
		Query query = new Query(required(request.getSelectExpression(), "SelectExpression"));
		synchronized (STORE) {
			List<Item> found = new ArrayList<Item>();
			boolean reached = request.getNextToken() == null;
			for (Map.Entry<String, Map<String, Set<String>>> item : domain(query.domain).entrySet()) {
				reached = reached || item.getKey().equals(request.getNextToken());
				if (reached && (query.where == null || query.where.test(item.getKey(), item.getValue()))) {
					if (found.size() == query.limit) {
						return new SelectResult(found, item.getKey());
					}
					found.add(new Item(item.getKey(), query.itemNameOnly ? new ArrayList<Attribute>()
							: attributes(item.getValue(), query.output)));
				}
			}
			return new SelectResult(found, null);
		}
	}

	// One Attribute per value, of all attributes or of the named ones.
	private static List<Attribute> attributes(Map<String, Set<String>> item, List<String> names) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		if (item != null) {
			for (Map.Entry<String, Set<String>> e : item.entrySet()) {
				if (names == null || names.contains(e.getKey())) {
					for (String value : e.getValue()) {
						attributes.add(new Attribute(e.getKey(), value));
					}
				}
			}
		}
		return attributes;
	}

	private static Map<String, Map<String, Set<String>>> domain(String name) {
		Map<String, Map<String, Set<String>>> items = STORE.get(required(name, "DomainName"));
		if (items == null) {
			throw error("NoSuchDomain", "The specified domain does not exist.");
		}
		return items;
	}

	private static String required(String value, String parameter) {
		if (value == null || value.length() == 0) {
			throw error("MissingParameter", "The request must contain the parameter " + parameter);
		}
		return value;
	}

	private static AmazonServiceException error(String code, String message) {
		return new AmazonServiceException(message + " (Service: AmazonSimpleDB; Error Code: " + code + ")");
	}

	// A parsed select expression.
	private static final class Query {

		private static final List<String> KEYWORDS = Arrays.asList("select", "from", "where", "and",
				"or", "like", "intersection", "limit");

		final List<String> tokens = new ArrayList<String>(); // kind, then text: w word, n `name`, s 'literal', p punctuation
		int pos;
		boolean itemNameOnly;
		List<String> output; // null for *
		String domain;
		BiPredicate<String, Map<String, Set<String>>> where;
		int limit = 100; // items a page

		Query(String text) {
			for (int i = 0; i < text.length();) {
				char c = text.charAt(i);
				int j = i + 1;
				if (c == '\'' || c == '`') {
					StringBuilder b = new StringBuilder();
					for (;; j++) {
						if (j >= text.length()) {
							throw invalid();
						}
						if (text.charAt(j) == c) {
							if (j + 1 < text.length() && text.charAt(j + 1) == c) {
								j++;
							} else {
								break;
							}
						}
						b.append(text.charAt(j));
					}
					tokens.add((c == '`' ? "n" : "s") + b);
					j++;
				} else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
					while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
							|| text.charAt(j) == '$')) {
						j++;
					}
					tokens.add("w" + text.substring(i, j));
				} else if ("*,=()".indexOf(c) >= 0) {
					tokens.add("p" + c);
				} else if (!Character.isWhitespace(c)) {
					throw invalid();
				}
				i = j;
			}

			expectWord("select");
			if (accept("p*")) {
				output = null;
			} else if (acceptItemName()) {
				itemNameOnly = true;
			} else {
				output = new ArrayList<String>();
				do {
					output.add(name());
				} while (accept("p,"));
			}
			expectWord("from");
			domain = name();
			if (acceptWord("where")) {
				where = intersection();
			}
			if (acceptWord("limit")) {
				try {
					limit = Integer.parseInt(next().substring(1));
				} catch (NumberFormatException e) {
					throw invalid();
				}
				if (limit < 1 || limit > 2500) {
					throw invalid();
				}
			}
			if (pos != tokens.size()) {
				throw invalid();
			}
		}

		private BiPredicate<String, Map<String, Set<String>>> intersection() {
			BiPredicate<String, Map<String, Set<String>>> p = or();
			while (acceptWord("intersection")) {
				p = p.and(or());
			}
			return p;
		}

		private BiPredicate<String, Map<String, Set<String>>> or() {
			BiPredicate<String, Map<String, Set<String>>> p = and();
			while (acceptWord("or")) {
				p = p.or(and());
			}
			return p;
		}

		private BiPredicate<String, Map<String, Set<String>>> and() {
			BiPredicate<String, Map<String, Set<String>>> p = comparison();
			while (acceptWord("and")) {
				p = p.and(comparison());
			}
			return p;
		}

		private BiPredicate<String, Map<String, Set<String>>> comparison() {
			final boolean byItemName = acceptItemName();
			final String attribute = byItemName ? null : name();
			boolean like = acceptWord("like");
			if (!like && !accept("p=")) {
				throw invalid();
			}
			String literal = next();
			if (literal.charAt(0) != 's') {
				throw invalid();
			}
			final Pattern pattern = likePattern(literal.substring(1));
			final Predicate<String> test = like ? v -> pattern.matcher(v).matches() : literal.substring(1)::equals;
			return (itemName, attributes) -> {
				if (byItemName) {
					return test.test(itemName);
				}
				Set<String> values = attributes.get(attribute);
				return values != null && values.stream().anyMatch(test);
			};
		}

		// % stands for any run of characters; the rest matches as written.
		private static Pattern likePattern(String literal) {
			StringBuilder regex = new StringBuilder();
			for (String part : literal.split("%", -1)) {
				regex.append(Pattern.quote(part)).append(".*");
			}
			return Pattern.compile(regex.substring(0, regex.length() - 2), Pattern.DOTALL);
		}

		private String name() {
			String token = next();
			if (token.charAt(0) == 'n' || token.charAt(0) == 'w' && !KEYWORDS.contains(token.substring(1).toLowerCase())) {
				return token.substring(1);
			}
			throw invalid();
		}

		private boolean acceptItemName() {
			if (pos + 2 < tokens.size() && tokens.get(pos).equalsIgnoreCase("witemName")
					&& tokens.get(pos + 1).equals("p(") && tokens.get(pos + 2).equals("p)")) {
				pos += 3;
				return true;
			}
			return false;
		}

		private void expectWord(String word) {
			if (!acceptWord(word)) {
				throw invalid();
			}
		}

		private boolean acceptWord(String word) {
			return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("w" + word) && ++pos > 0;
		}

		private boolean accept(String token) {
			return pos < tokens.size() && tokens.get(pos).equals(token) && ++pos > 0;
		}

		private String next() {
			if (pos >= tokens.size()) {
				throw invalid();
			}
			return tokens.get(pos++);
		}

		private static AmazonServiceException invalid() {
			return error("InvalidQueryExpression", "The specified query expression syntax is not valid.");
		}
	}
}
