/*
 * Fetches a GraphQL schema by its reference, parses it and flattens its root operations into the
 * JSON graph; reading and parsing failures both reach the caller as IOException. Root types come
 * from the schema block if there is one, else from the three default names. Each root's definition
 * and its extensions then yield one operation per field. The map is written out with Jackson,
 * alongside the schema text as it was read.
 */
package org.mule.apikit.scaffolding.internal.mapper;

import amf.core.client.common.remote.Content;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.language.AstPrinter;
import graphql.language.FieldDefinition;
import graphql.language.ObjectTypeDefinition;
import graphql.language.OperationTypeDefinition;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.errors.SchemaProblem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads a GraphQL schema (SDL) into the graph the templates read:
 * {@code {name, location, kind, operations: [{type, field, arguments: [{name, type}], returnType}], protocols}},
 * one operation per field of the root types ({@code schema {…}}, else Query, Mutation and Subscription).
 */
public class GraphQLApiGraphMapper implements ApiGraphMapper {

  @Override
  public ApiGraphResult buildGraph(String api) throws IOException {
    String specification;
    try {
      // The reference serves as both the loader's root and the resource fetched. get() blocks
      // until the fetch ends, and a failed fetch arrives here as an exception.
      Content content = new APISyncResourceLoader(api).fetch(api).get();
      specification = content.content();
    } catch (Exception e) {
      throw new IOException("Unable to read the API " + api + ": " + e.getMessage(), e);
    }
    TypeDefinitionRegistry registry;
    try {
      registry = new SchemaParser().parse(specification);
    } catch (SchemaProblem e) {
      throw new IOException("Invalid GraphQL schema: " + e.getMessage(), e);
    }
    Map<String, String> rootTypes = new LinkedHashMap<>();
    // An explicit schema block replaces the defaults entirely, keyed by type name with the
    // operation as value; for example, query: RootQuery maps RootQuery to query.
    registry.schemaDefinition().ifPresentOrElse(
        schema -> schema.getOperationTypeDefinitions().forEach(
            (OperationTypeDefinition operation) -> rootTypes.put(operation.getTypeName().getName(), operation.getName())),
        () -> Stream.of("Query", "Mutation", "Subscription").forEach(type -> rootTypes.put(type, type.toLowerCase())));

    List<Map<String, Object>> operations = new ArrayList<>();
    // Insertion order is kept, so operations follow root order and then field order; a default
    // root that the schema never defines yields none.
    rootTypes.keySet().forEach(type -> {
      Stream<FieldDefinition> fields = Stream.concat(
          registry.getType(type, ObjectTypeDefinition.class).stream(),
          registry.objectTypeExtensions().getOrDefault(type, List.of()).stream())
          .flatMap(definition -> definition.getFieldDefinitions().stream());
      fields.forEach(field -> {
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("type", type);
        operation.put("field", field.getName());
        operation.put("arguments", field.getInputValueDefinitions().stream()
            .map(argument -> Map.of("name", argument.getName(), "type", AstPrinter.printAst(argument.getType())))
            .collect(Collectors.toList()));
        operation.put("returnType", AstPrinter.printAst(field.getType()));
        operations.add(operation);
      });
    });

    Map<String, Object> graph = new LinkedHashMap<>();
    // Takes the text after the last colon with its last extension removed; for example,
    // "resource::g:a:1.0.0:graphql:zip:schema.graphql" gives "schema", while location keeps the
    // extension. Without a colon, the whole reference is used.
    graph.put("name", api.substring(api.lastIndexOf(':') + 1).replaceAll("\\.[^.]*$", ""));
    graph.put("location", api.substring(api.lastIndexOf(':') + 1));
    graph.put("kind", "graphql");
    graph.put("operations", operations);
    graph.put("protocols", List.of());
    return new ApiGraphResult(new ObjectMapper().writeValueAsString(graph), specification);
  }
}
