/*
 * Keeps JSON entities in memory, grouped by namespace and then by collection name, and answers
 * each call with a future the given executor has already succeeded. add stores entities, get
 * filters and pages them through find, and update finds matches and rewrites their fields.
 * applyCriteria walks a Where tree, and each leaf looks up its OperationMatch in a static table
 * after ensureType converts the expected value toward the stored value's Java type. Collection
 * names may be dotted paths that descend into nested arrays inside stored entities.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.rensatec.arch.qe.vbank.stub.data.criteria.BoolOperationType;
import com.rensatec.arch.qe.vbank.stub.data.criteria.OperatorType;
import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;
import com.rensatec.arch.qe.vbank.stub.data.paging.Page;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class InMemoryDataProvider implements DataProvider
{

	/**
	 * Maps each operator to the matcher that applyCriteria calls for leaf criteria.
	 */
	private static final Map<OperatorType, OperationMatch> OPERATION_MATCHES = new EnumMap<>( OperatorType.class );

	/**
	 * Returned by get for a namespace that was never written to: it has no entities, and its
	 * paging is JSON null rather than a map.
	 */
	private static final SearchResult EMPTY = new SearchResult( Collections.emptyList(), Any.wrapNull() );

	static
	{
		OPERATION_MATCHES.put( OperatorType.EQ, new EqualityMatch() );
		// NEQ is the exact negation of EQ, so two nulls do not count as unequal.
		OPERATION_MATCHES.put( OperatorType.NEQ, ( current, expected ) -> !new EqualityMatch().match( current, expected ) );
		OPERATION_MATCHES.put( OperatorType.IEQ, new IgnoreCaseEqualityMatch() );
		OPERATION_MATCHES.put( OperatorType.GT, new GreaterToMatch() );
		OPERATION_MATCHES.put( OperatorType.LT, new LessThanMatch() );
		OPERATION_MATCHES.put( OperatorType.CONTAINS, new ContainsMatch() );
		OPERATION_MATCHES.put( OperatorType.ICONTAINS, new IgnoreCaseContainsMatch() );
		OPERATION_MATCHES.put( OperatorType.MATCH, new MatchMatch() );
	}

	// namespace -> collection -> Entities
	private final Map<String, Map<String, Collection<Any>>> namespaces = new ConcurrentHashMap<>();

	/**
	 * Creates the namespace and collection on first use. A JSON array is split into its elements,
	 * each stored as a separate entity; any other value is stored as one entity.
	 */
	@Override
	public Future<Void> add( String namespace, EventExecutor executor, String collectionName, Any entity )
	{
		Map<String, Collection<Any>> collections =
			namespaces.computeIfAbsent( namespace, ns -> Maps.newConcurrentMap() );
		Collection<Any> collection = collection( collectionName, collections );
		if( entity.valueType() == ValueType.ARRAY )
		{
			entity.asList().forEach( collection::add );
		}
		else
		{
			collection.add( entity );
		}
		return executor.newSucceededFuture( null );
	}

	/**
	 * Unlike getCollection, this creates an empty concurrent set the first time a name is asked
	 * for.
	 */
	private Collection<Any> collection( String collectionName, Map<String, Collection<Any>> collections )
	{
		return collections.computeIfAbsent( collectionName, name -> Sets.newConcurrentHashSet() );
	}

	@Override
	public Future<SearchResult> get( String namespace, EventExecutor executor, String collection, Where criteria,
									 Page pagination )

	{
		// A known namespace with a missing collection gives an empty result that still carries
		// paging info, not EMPTY.
		if( namespaces.containsKey( namespace ) )
		{
			SearchResult result = find( getCollection( collection, namespaces.get( namespace ) ), criteria, pagination );
			return executor.newSucceededFuture( result );
		}
		return executor.newSucceededFuture( EMPTY );
	}

	/**
	 * Each entity the criteria match gets the updates written over its fields, then increments
	 * added and decrements subtracted on its numeric fields. The rebuilt entity is then set into
	 * the list that find returned.
	 */
	@Override
	public Future<Void> update( String namespace, EventExecutor executor, String collection, Where criteria,
								Map<String, Any> updates, Map<String, Any> increments, Map<String, Any> decrements )
	{
		// A namespace without data has nothing to update. Without pagination, find returns every match.
		SearchResult result = find( getCollection( collection, namespaces.getOrDefault( namespace, Collections.emptyMap() ) ), criteria, null );
		List<Any> entities = result.result();
		// new values are collected first and written back after the iteration
		Map<Integer, Any> newValues = Maps.newHashMap();
		entities.forEach( entity ->
		{
			Map<String, Any> data = entity.asMap();
			if( updates != null )
			{
				updates.forEach( data::put );
			}
			numberUpdate( data, increments, ( value, input ) -> value + input );
			numberUpdate( data, decrements, ( value, input ) -> value - input );
			// The key is the position where the entity first occurs in the result list.
			newValues.put( entities.indexOf( entity ), Any.wrap( data ) );
		} );
		newValues.forEach( entities::set );
		return executor.newSucceededFuture( null );
	}

	/**
	 * For each property the entity already has with a numeric value, this applies function to the
	 * current value and the given amount as doubles. Absent properties are not created, and
	 * non-numeric current values are kept. For example, a string amount "2.5" added to 10 gives
	 * 12.5, and 1 added to 10 gives 11.0 as a double.
	 */
	private void numberUpdate( Map<String, Any> data, Map<String, Any> updates,
							   BiFunction<Double, Double, Double> function )
	{
		if( updates != null )
		{
			updates.forEach( ( property, increment ) ->
			{
				data.computeIfPresent( property, ( key , currentValue ) ->
				{
					if( currentValue.valueType() != ValueType.NUMBER )
					{
						return currentValue;
					}
					double valueNumber = currentValue.toDouble();
					double incrementNumber;
					if( increment.valueType() == ValueType.NUMBER )
					{
						incrementNumber = increment.toDouble();
					}
					else
					{
						// Text that does not parse as a double throws NumberFormatException.
						incrementNumber = Double.parseDouble( increment.toString() );
					}
					return Any.wrap( function.apply( valueNumber, incrementNumber ) );
				} );

			} );
		}
	}

	/**
	 * Filters with applyCriteria, then pages the result when pagination is given. Without
	 * pagination, every match is returned and paging holds only count.
	 */
	public static SearchResult find( Collection<Any> collection, Where criteria, Page pagination )
	{
		List<Any> filtered = collection.stream().filter( entity -> applyCriteria( entity, criteria ) ).collect(
			Collectors.toList() );
		ImmutableMap.Builder<Object, Object> pagingMap = ImmutableMap.builder();
		List<Any> result;
		if( pagination != null )
		{
			long page = pagination.page();
			// Pages are 1-based. With pageSize 10 and page 2, the items at zero-based indices 10
			// to 19 are returned.
			result = filtered.stream().skip( ( page - 1 ) * pagination.pageSize() )
				.limit( pagination.pageSize() ).collect( Collectors.toList() );
			// In the same example, remain counts the items from index 20 on, which decides next
			// and hasNext.
			long remain = filtered.stream().skip( page * pagination.pageSize() ).count();
			// The item at index 19, the last slot of the requested page, or JSON null when the
			// filtered list is shorter than that.
			Any last = filtered.stream().skip( (page * pagination.pageSize())  - 1 ).findFirst().orElse(
				Any.wrapNull() );
			// next is page plus 1 while items remain, otherwise 0.
			pagingMap.put( "next", remain > 0 ? pagination.page() + 1 : 0 )
				.put( "last", last )
				.put( "hasNext", remain > 0  );
		}
		else
		{
			result = filtered;
		}
		// count is the size of the returned page, not of all matches.
		pagingMap.put( "count", result.size() );
		return new SearchResult( result, Any.wrap( (Object) pagingMap.build() ) );
	}

	/**
	 * Evaluates a Where tree against one entity: wildcards, leaf operations, or logical groups of
	 * nested criteria.
	 */
	@SuppressWarnings( "unchecked" )
	private static boolean applyCriteria( Any entity, Where criteria )
	{
		if( criteria.isWildcard() )
		{
			return true;
		}
		else if( criteria.isOperation() )
		{
			// An operation whose value is JSON null matches every entity, so a null value leaves
			// the filter out rather than testing for null.
			if( criteria.asOperation().getValue().valueType() == ValueType.NULL )
			{
				return true;
			}
			// An entity without the field matches no criterion.
			if( entity.get( criteria.asOperation().getField() ).valueType() == ValueType.INVALID )
			{
				return false;
			}
			// ensureType converts the expected value toward the stored field's class first; for
			// example, the text "true" becomes a Boolean when the field holds a Boolean.
			return OPERATION_MATCHES.get( criteria.asOperation().getOperatorType() ).match(
				entity.get( criteria.asOperation().getField() ),
				ensureType( criteria.asOperation().getValue().object(), entity.get( criteria.asOperation().getField() ).object() ) );
		}
		else
		{
			// AND stops at the first failing nested criterion. Any other operator returns true if
			// some nested criterion matched. An empty AND gives true, any other empty list false.
			boolean isAnd = criteria.asLogical().getBoolOperationType().equals( BoolOperationType.AND );
			boolean and = isAnd;
			for( Where nestedCriteria : criteria.asLogical().getNestedWheres() )
			{
				boolean match = applyCriteria( entity, nestedCriteria );
				if( !match && isAnd )
				{
					return match;
				}
				and |= match;
			}
			return and;
		}
	}

	/**
	 * Converts the expected value to the stored value's class when a branch handles that class. It
	 * parses text for String, Long, BigInteger, Boolean and Double, and switches between LocalDate
	 * and LocalDateTime, with a date becoming midnight of that day. Nulls, values already of a
	 * compatible class, and classes no branch handles pass through unchanged.
	 */
	private static Object ensureType( Object obj, Object memObject )
	{
		if( memObject == null || obj == null )
		{
			return obj;
		}
		Class<?> expectedClass = memObject.getClass();
		if( expectedClass.isAssignableFrom( obj.getClass() ) )
		{
			return obj;
		}
		else if( expectedClass.isAssignableFrom( String.class ) )
		{
			return obj.toString();
		}
		else if( expectedClass.isAssignableFrom( Long.class ) )
		{
			// Text that is not a valid number of the target type throws NumberFormatException,
			// here and for BigInteger and Double.
			return Long.valueOf( obj.toString() );
		}
		else if( expectedClass.isAssignableFrom( BigInteger.class ) )
		{
			return new BigInteger( obj.toString() );
		}
		else if( expectedClass.isAssignableFrom( Boolean.class ) )
		{
			// Any text other than "true", ignoring case, becomes false.
			return new Boolean( obj.toString() );
		}
		else if( expectedClass.isAssignableFrom( Double.class ) )
		{
			return new Double( obj.toString() );
		}
		else if( expectedClass.isAssignableFrom( LocalDate.class ) )
		{
			if( obj instanceof LocalDateTime )
			{
				return ( (LocalDateTime) obj ).toLocalDate();
			}
			return obj;
		}
		else if( expectedClass.isAssignableFrom( LocalDateTime.class ) )
		{
			if( obj instanceof LocalDate )
			{
				return ( (LocalDate) obj ).atStartOfDay();
			}
			return obj;
		}
		return obj;
	}

	/**
	 * Resolves a dotted path. The first segment names a stored collection and gives an empty set
	 * if absent, without creating it. Each later segment replaces the current entities with the
	 * elements of that array field in every one of them; for "orders.items" the result holds every
	 * items element of every order.
	 */
	private Collection<Any> getCollection( String collectionPath, Map<String, Collection<Any>> collections )
	{
		String[] path = collectionPath.split( "\\." );
		Collection<Any> result = collections.getOrDefault( path[ 0 ], Collections.emptySet() );
		for( int index = 1; index < path.length; index++ )
		{
			String collection = path[ index ];
			result = result.stream().flatMap( any -> any.asMap().get( collection ).asList().stream() ).collect(
				Collectors.toList() );
		}
		return result;
	}
}
