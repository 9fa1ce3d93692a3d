/*
 * Static helpers around the SimpleDB client library for domains, items, attributes and select
 * queries. getInstance and getAsyncInstance each build their client lazily on first use, and both
 * share the credentials that createAWSCredentials builds by decoding embedded strings. Each public
 * operation wraps any exception it catches in SimpleDBException. The _async variants submit the
 * request and discard the returned Future, so a failure of the request itself does not reach the
 * caller. Paging through domain names keeps its token in static fields, so getDomainNames(int)
 * must run before getMoreDomainNames, and all callers share that paging position.
 */
package com.valrevan.core.amazon;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBAsync;
import com.amazonaws.services.simpledb.AmazonSimpleDBAsyncClient;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class SimpleDB
{

	private static final String AWSEndPoint = "sdb.ap-southeast-1.amazonaws.com";

	/**
	 * Filled by createAWSCredentials and read by both client factories; it stays null if building
	 * the credentials fails.
	 */
	public static BasicAWSCredentials credentials = null;

	private static AmazonSimpleDB sync_sdb = null;

	private static AmazonSimpleDBAsync async_sdb = null;

	/**
	 * Continuation token from the most recent paged domain listing; null before the first paged
	 * call and after the last page.
	 */
	private static String nextToken = null;

	/**
	 * Page size remembered by getDomainNames(int) so that getMoreDomainNames asks for pages of the
	 * same size.
	 */
	private static int prevNumDomains = 0;

	public static final String DOMAIN_NAME = "_domain_name";

	private SimpleDB()
	{
	}

	public static void createAWSCredentials()
	{
		// Any exception from decoding or from building the credentials is swallowed here, leaving
		// credentials null.
		try
		{
			String keyId = decrypt("QUNGMzZRVEU1TTBGRFFVdEpRVWxRVDBFMlV6TkVOMU0xVTFsRE5VRkhhemhPYWtRPUM2NUEy");
			String secrtKey = decrypt("QUNGMzZRVEU1TTBGRFpuZzJaRGwwYkVoSE5XNURXVEZMYVc0M1QwY3ZNSGMyUjJzNFRtcEVkVWd5TnpKcE4yNUtaa2RyT0U1cVJBPT1DNjVBMg==");
			credentials = new BasicAWSCredentials(keyId, secrtKey);
		}
		catch (Exception e)
		{
		}
	}

	public static AmazonSimpleDBAsync getAsyncInstance()
	{
		if (async_sdb == null)
		{
			if (credentials == null)
			{
				createAWSCredentials();//this includes decryption
			}
			// The async client is built with the library's default configuration, not with the
			// retry and timeout settings used by the synchronous client.
			async_sdb = new AmazonSimpleDBAsyncClient(credentials);
			async_sdb.setEndpoint("https://" + SimpleDB.AWSEndPoint + ":443");
		}
		return async_sdb;
	}

	public static AmazonSimpleDB getInstance()
	{
		if (sync_sdb == null)
		{
			if (credentials == null)
			{
				createAWSCredentials();//this includes decryption
			}
			
			ClientConfiguration config = new ClientConfiguration();
			// At most 6 retries per request, a 10 s socket read timeout (10 * 1000 = 10000 ms) and
			// a 15 s connection timeout.
			config.setMaxErrorRetry(6);
			config.setSocketTimeout(10 * 1000);
			config.setConnectionTimeout(15 * 1000);
			
			sync_sdb = new AmazonSimpleDBClient(credentials,config);
			sync_sdb.setEndpoint("https://" + SimpleDB.AWSEndPoint + ":443");
		}
		return sync_sdb;
	}

	// ----------------------------------------------------

	public static List<String> getDomainNames() throws SimpleDBException
	{
		try
		{
			// This is a single listDomains call with no page size or token; it returns only that
			// response's names and leaves nextToken unchanged.
			return getInstance().listDomains().getDomainNames();
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static List<String> getDomainNames(int numDomains) throws SimpleDBException
	{
		// Starts a new listing: passing a null token begins at the first page and overwrites any
		// saved token.
		prevNumDomains = numDomains;//for getMoreDomainNames()
		return getDomainNames(numDomains, null);
	}

	public static List<String> getMoreDomainNames() throws SimpleDBException
	{
		// When no token is saved, either before any paged call or after the last page, the result
		// is a new empty list and no request is sent.
		return (nextToken == null) ? new ArrayList<String>() : getDomainNames(prevNumDomains, nextToken);
	}

	private static List<String> getDomainNames(int numDomains, String nextToken) throws SimpleDBException
	{
		ListDomainsRequest req = new ListDomainsRequest();
		req.setMaxNumberOfDomains(numDomains);
		if (nextToken != null)
		{
			req.setNextToken(nextToken);
		}

		try
		{
			ListDomainsResult result = SimpleDB.getInstance().listDomains(req);
			List<String> domains = result.getDomainNames();
			// Saves the service's continuation token for the next getMoreDomainNames call; it
			// becomes null once the final page has been returned.
			SimpleDB.nextToken = result.getNextToken();
			return domains;
		}
		catch (Exception ex)
		{
			throw new SimpleDBException(ex);
		}
	}

	public static void createDomain_async(String domainName) throws SimpleDBException
	{
		try
		{
			// The Future returned by createDomainAsync is discarded, so only exceptions thrown
			// while submitting the request are wrapped.
			SimpleDB.getAsyncInstance().createDomainAsync(new CreateDomainRequest(domainName));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void createDomain(String domainName) throws SimpleDBException
	{
		try
		{
			SimpleDB.getInstance().createDomain(new CreateDomainRequest(domainName));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteDomain_async(String domainName) throws SimpleDBException
	{
		try
		{
			SimpleDB.getAsyncInstance().deleteDomainAsync(new DeleteDomainRequest(domainName));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteDomain(String domainName) throws SimpleDBException
	{
		try
		{
			SimpleDB.getInstance().deleteDomain(new DeleteDomainRequest(domainName));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	// ----------------------------------------------------
	public static void createItem_async(String domainName, String itemName) throws SimpleDBException
	{

		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(1);
			// An item is created by storing one attribute on it, here a fixed placeholder name and
			// value pair.
			attributes.add(new ReplaceableAttribute().withName("def_Name").withValue("def_Value"));
			SimpleDB.getAsyncInstance().putAttributesAsync(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void createItem(String domainName, String itemName) throws SimpleDBException
	{

		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(1);
			attributes.add(new ReplaceableAttribute().withName("def_Name").withValue("def_Value"));
			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void createAttributeForItem_async(String domainName, String itemName, String attributeName, String attributeValue) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(1);
			// Replace true: existing values of this attribute name are replaced by the single new
			// value.
			attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeValue).withReplace(true));
			SimpleDB.getAsyncInstance().putAttributesAsync(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void createAttributeForItem(String domainName, String itemName, String attributeName, String attributeValue) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(1);
			attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeValue).withReplace(true));
			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void addAttributeForItem(String domainName, String itemName, String attributeName, String attributeValue) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(1);
			// Replace false: the value is added alongside any existing values of the name, so the
			// attribute can become multi-valued.
			attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeValue).withReplace(false));
			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void addAttributeForItem_async(String domainName, String itemName, String attributeName, String attributeValue) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(1);
			attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeValue).withReplace(false));
			SimpleDB.getAsyncInstance().putAttributesAsync(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void createAttributesForItem_async(String domainName, String itemName, Map<String, String> attributeMap) throws SimpleDBException
	{

		try
		{

			// The capacity of 30 is only an initial size; a map of any size is copied in full, one
			// attribute per key.
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(30);
			for (String attributeName : attributeMap.keySet())
			{
				attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeMap.get(attributeName)).withReplace(true));
			}

			SimpleDB.getAsyncInstance().putAttributesAsync(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void createAttributesForItem(String domainName, String itemName, Map<String, String> attributeMap) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(30);
			for (String attributeName : attributeMap.keySet())
			{
				attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeMap.get(attributeName)).withReplace(true));
			}

			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void addAttributesForItem_async(String domainName, String itemName, Map<String, String> attributeMap) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(30);
			for (String attributeName : attributeMap.keySet())
			{
				attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeMap.get(attributeName)).withReplace(false));
			}

			SimpleDB.getAsyncInstance().putAttributesAsync(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void addAttributesForItem(String domainName, String itemName, Map<String, String> attributeMap) throws SimpleDBException
	{
		try
		{
			List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>(30);
			for (String attributeName : attributeMap.keySet())
			{
				attributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributeMap.get(attributeName)).withReplace(false));
			}

			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, attributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static List<Item> getItemsByWhereClause(String domainName, String[] attrNames, String whereClause) throws SimpleDBException
	{

		// Builds "select a,b from `d` where w". For example, attrNames {"x","y"}, domain "d" and
		// clause "z='1'" give "select x,y from `d` where z='1'".
		StringBuffer query = new StringBuffer("select ");
		for (String attr : attrNames)
		{
			query.append(attr).append(",");
		}
		// If attrNames is empty, no comma was appended, so the character removed is the space
		// after "select".
		query.deleteCharAt(query.length() - 1); // remove the
												// last ","

		query.append(" from ").append(quoteName(domainName)).append(" ");
		// The where clause and the attribute names are inserted as given; only the domain name
		// goes through quoteName.
		query.append("where ").append(whereClause);

		// Consistent read makes the select reflect all writes that completed before it.
		SelectRequest selectRequest = new SelectRequest(query.toString()).withConsistentRead(true);
		try
		{
			return selectAllPages(selectRequest);
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}

	}

	public static List<Item> getItemsByQuery(String query) throws SimpleDBException
	{
		SelectRequest selectRequest = new SelectRequest(query).withConsistentRead(true);
		try
		{
			return selectAllPages(selectRequest);
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	// getItemNames for domain
	public static String[] getItemNamesForDomain(String domainName) throws SimpleDBException
	{
		// itemName() selects only item names, so the returned items carry names and no attributes.
		SelectRequest selectRequest = new SelectRequest("select itemName() from " + quoteName(domainName)).withConsistentRead(true);
		try
		{
			List<Item> items = selectAllPages(selectRequest);
			String[] itemNames = new String[items.size()];
			for (int i = 0; i < items.size(); i++)
			{
				itemNames[i] = items.get(i).getName();
			}
			return itemNames;
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	// Every page of a select: the service answers a page at a time, with a NextToken while more
	// items match.
	private static List<Item> selectAllPages(SelectRequest selectRequest)
	{
		// The request object itself is updated with each next token, so the caller's SelectRequest
		// ends up holding the last token used.
		SelectResult select = SimpleDB.getInstance().select(selectRequest);
		List<Item> items = select.getItems();
		while (select.getNextToken() != null)
		{
			select = SimpleDB.getInstance().select(selectRequest.withNextToken(select.getNextToken()));
			// Later pages are appended to the list returned with the first page; the loop stops
			// when a response has no next token.
			items.addAll(select.getItems());
		}
		return items;
	}

	public static List<Attribute> getAttributesToList(String domainName, String itemName) throws SimpleDBException
	{
		GetAttributesRequest getRequest = new GetAttributesRequest(domainName, itemName).withConsistentRead(true);
		try
		{
			GetAttributesResult getResult = SimpleDB.getInstance().getAttributes(getRequest);
			return getResult.getAttributes();
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static List<Attribute> getAttributesToList(String domainName, String itemName, String attrName) throws SimpleDBException
	{
		// Limits the result to the one named attribute, which can still mean several entries if
		// the attribute holds several values.
		GetAttributesRequest getRequest = new GetAttributesRequest(domainName, itemName).withAttributeNames(attrName).withConsistentRead(true);
		try
		{
			GetAttributesResult getResult = SimpleDB.getInstance().getAttributes(getRequest);
			return getResult.getAttributes();
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}

	}

	public static HashMap<String, String> getAttributesToMap(String domainName, String itemName) throws SimpleDBException
	{
		GetAttributesRequest getRequest = new GetAttributesRequest(domainName, itemName).withConsistentRead(true);
		try
		{
			GetAttributesResult getResult = SimpleDB.getInstance().getAttributes(getRequest);

			HashMap<String, String> attributes = new HashMap<String, String>(30);
			// For a multi-valued attribute each value is put under the same key, so only the last
			// value returned for that name stays in the map.
			for (Attribute attribute : getResult.getAttributes())
			{
				String name = attribute.getName();
				String value = attribute.getValue();
				attributes.put(name, value);
			}
			return attributes;
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}

	}

	public static void updateAttributesForItem_async(String domainName, String itemName, HashMap<String, String> attributes) throws SimpleDBException
	{
		// The list is built before the try, so a null map throws NullPointerException directly
		// rather than SimpleDBException.
		List<ReplaceableAttribute> replaceableAttributes = new ArrayList<ReplaceableAttribute>(attributes.size());
		for (String attributeName : attributes.keySet())
		{
			replaceableAttributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributes.get(attributeName)).withReplace(true));
		}
		try
		{
			SimpleDB.getAsyncInstance().putAttributesAsync(new PutAttributesRequest(domainName, itemName, replaceableAttributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void updateAttributesForItem(String domainName, String itemName, HashMap<String, String> attributes) throws SimpleDBException
	{
		List<ReplaceableAttribute> replaceableAttributes = new ArrayList<ReplaceableAttribute>(attributes.size());
		for (String attributeName : attributes.keySet())
		{
			replaceableAttributes.add(new ReplaceableAttribute().withName(attributeName).withValue(attributes.get(attributeName)).withReplace(true));
		}
		try
		{
			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, replaceableAttributes));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void updateAttributeForItem(String domainName, String itemName, String attributeName, String newAttributeValue, String existedAttributeValue) throws SimpleDBException
	{
		List<ReplaceableAttribute> replaceableAttributes = new ArrayList<ReplaceableAttribute>(1);
		replaceableAttributes.add(new ReplaceableAttribute().withName(attributeName).withValue(newAttributeValue).withReplace(true));

		// The put succeeds only if the attribute currently exists with existedAttributeValue;
		// otherwise the service rejects it and the error is wrapped.
		UpdateCondition condition = new UpdateCondition(attributeName, existedAttributeValue, true);
		try
		{
			SimpleDB.getInstance().putAttributes(new PutAttributesRequest(domainName, itemName, replaceableAttributes, condition));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteItem_async(String domainName, String itemName) throws SimpleDBException
	{
		try
		{
			// No attributes are named, so the request removes every attribute and with them the
			// item.
			SimpleDB.getAsyncInstance().deleteAttributesAsync(new DeleteAttributesRequest(domainName, itemName));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteItem(String domainName, String itemName) throws SimpleDBException
	{
		try
		{
			SimpleDB.getInstance().deleteAttributes(new DeleteAttributesRequest(domainName, itemName));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteItemAttribute_async(String domainName, String itemName, String attributeName) throws SimpleDBException
	{
		try
		{
			// Only the name is given, so all values of that attribute are removed.
			SimpleDB.getAsyncInstance().deleteAttributesAsync(new DeleteAttributesRequest(domainName, itemName).withAttributes(new Attribute().withName(attributeName)));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteItemAttribute(String domainName, String itemName, String attributeName) throws SimpleDBException
	{
		try
		{
			SimpleDB.getInstance().deleteAttributes(new DeleteAttributesRequest(domainName, itemName).withAttributes(new Attribute().withName(attributeName)));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	public static void deleteItemAttributeValue(String domainName, String itemName, String attributeName, String attributeValue) throws SimpleDBException
	{
		try
		{
			// Giving both name and value removes only that one value and leaves any other values
			// of the attribute.
			SimpleDB.getInstance().deleteAttributes(new DeleteAttributesRequest(domainName, itemName).withAttributes(new Attribute().withName(attributeName).withValue(attributeValue)));
		}
		catch (Exception e)
		{
			throw new SimpleDBException(e);
		}
	}

	// Two-level Base64 decoding, stripping padding characters at each level
	private static String decrypt(String in)
	{
		// Decodes Base64 and drops 5 characters from each end, then decodes again and drops 6 from
		// each end. An input too short for either trim throws StringIndexOutOfBoundsException.
		byte[] base64level2Bytes = Base64String2ByteArray(in);
		String base64Level2String = new String(base64level2Bytes);
		base64Level2String = base64Level2String.substring(5, base64Level2String.length() - 5);
		byte[] base64Level1Bytes = Base64String2ByteArray(base64Level2String);
		String base64Level1String = new String(base64Level1Bytes);
		base64Level1String = base64Level1String.substring(6, base64Level1String.length() - 6);
		return base64Level1String;
	}

	// Backtick-quotes a name for a select expression, doubling any backtick inside it
	private static String quoteName(String name)
	{
		// Example: a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	private static byte[] Base64String2ByteArray(final String s)
	{
		// getBytes uses the platform default charset to turn the string into bytes before Base64
		// decoding.
		return Base64.decodeBase64(s.getBytes());
	}
};
