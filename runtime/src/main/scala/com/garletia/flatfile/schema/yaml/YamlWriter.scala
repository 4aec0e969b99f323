/*
 * Serializes an EdiSchema to YAML text through a YamlFormatter that wraps the given Writer. write
 * first emits the form, version and imports, then sections for structures, segments, composites
 * and elements in that order, each only when its map is non-empty. Local helpers share the
 * formatter and the compact-format flag: structures descend through groups, wrappers and segment
 * references to segment details, which list element and composite components numbered from 1. The
 * EDI form decides whether usage, positions and form-specific type attributes are written, and
 * compact forms inline element and composite definitions instead of referring to them by id.
 */
package com.garletia.flatfile.schema.yaml

import java.io.Writer

import com.garletia.flatfile.schema.model._

object YamlWriter extends YamlDefs {

  def write(schema: EdiSchema, imports : Array[String], writer: Writer): Unit = {

    val formatter = new YamlFormatter(writer)
    // In compact forms, elements and composites that have an ident are written inline under idKey
    // rather than referenced through idRefKey.
    val isCompactFormat = schema.ediVersion.ediForm.compactYaml

    // Yields 0 or 1, so summing it over the four top-level maps counts how many kinds of
    // definition the schema has, not how many definitions.
    def countNonEmpty(map: Map[_, _]) = if (map.isEmpty) 0 else 1

    // Writes an element's definition body: its code set, its type code, then whatever type-format
    // attributes the form adds through the writePair callback.
    def writeElementDetails(elem: Element): Unit = {
      writeMapValue(codeSetKey, elem.codeSet)

      val typ = elem.typeFormat
      formatter.keyValuePair(typeKey, typ.typeCode)
      schema.ediVersion.ediForm.writeFormat(typ, writePair)
    }

    def writeCompositeDetails(comp: Composite): Unit = {
      // A zero maxLength is left out; the composite's components follow under valuesKey, with
      // default positions counted from 1.
      formatter.keyNonzeroOptionalPair(maxLengthKey, comp.maxLength)
          .keyLine(valuesKey)
      writeSegmentComponents(comp.components)
    }

    def writePositionUsed(position: Int): Unit = {
      if (schema.ediVersion.ediForm.usePositions)
        formatter.keyValuePair(positionKey, position)
    }

    // Writes one element component entry. dfltpos is the position implied by the entry's place in
    // its list, so an explicit position is written only when it differs; depend carries the
    // control value of fixed components. Elements with no ident, or any element in compact form,
    // are written inline with full details; otherwise the entry refers to the shared definition
    // and adds only the component's own code set.
    def writeElement(ecomp: BaseElementComponent, depend: Option[String], dfltpos: Int): Unit = {
      val elem = ecomp.element
      val inline = elem.ident.isEmpty || isCompactFormat
      formatter.openGrouping(true)
      if (elem.ident.nonEmpty) {
        if (inline)
          formatter.keyValueQuote(idKey, elem.ident)
        else
          formatter.keyValueQuote(idRefKey, elem.ident)
      }

      // A name is written when the component overrides the element's name, when a non-compact
      // inline element has no ident, or when a compact entry has any name; a component named Qty
      // on an element named Quantity always gets a name key.
      val named = ecomp.name != elem.name || (!isCompactFormat && elem.ident.isEmpty) ||
          (isCompactFormat && ecomp.name.nonEmpty)
      if (named)
        formatter.keyValueOptionalQuote(nameKey, ecomp.name)

      if (ecomp.position != dfltpos) {
        writePositionUsed(ecomp.position)
      }

      // fixed forms omit optional usage, other forms always write it
      if (schema.ediVersion.ediForm.fixed) {
        if (ecomp.usage != Usage.OptionalUsage)
          formatter.keyValuePair(usageKey, ecomp.usage.code.toString)
      } else
        formatter.keyValuePair(usageKey, ecomp.usage.code.toString)

      formatter.keyCountOptionalPair(countKey, ecomp.count)

      depend.foreach(x => formatter.keyValuePair(controlValKey, x))

      ecomp match {
        case d : DelimitedElementComponent =>
          if (d.variant)
            formatter.keyValuePair(variantValueKey, "true")
        case _ =>
      }

      if (inline)
        writeElementDetails(elem)
      else
        writeMapValue(codeSetKey, elem.codeSet)
      // A fixed value goes under tagValueKey when the fixed component is part of the tag and under
      // valueKey otherwise; components with no value write neither.
      ecomp.value.map(v => {
        ecomp match {
          case f: FixedElementComponent =>
            if (f.tagPart)
              formatter.keyValueQuote(tagValueKey, v)
            else
              formatter.keyValueQuote(valueKey, v)
          case _ => formatter.keyValueQuote(valueKey, v)
        }
      })
      formatter.closeGrouping()
    }

    // Mirrors writeElement for composites: inline composites add maxLength and nested components
    // through writeCompositeDetails, while referenced ones write only name, position, usage, count
    // and control value, with no code set.
    def writeComposite(ccomp: BaseCompositeComponent, depend: Option[String], dfltpos: Int): Unit = {
      val comp = ccomp.composite
      val inline = comp.ident.isEmpty || isCompactFormat
      formatter.openGrouping(!inline)
      if (comp.ident.nonEmpty) {
        if (inline)
          formatter.keyValueQuote(idKey, comp.ident)
        else
          formatter.keyValueQuote(idRefKey, comp.ident)
      }

      val named = ccomp.name != comp.name || (!isCompactFormat && comp.ident.isEmpty) ||
          (isCompactFormat && ccomp.name.nonEmpty)
      if (named)
        formatter.keyValueOptionalQuote(nameKey, ccomp.name)

      if (ccomp.position != dfltpos) {
        writePositionUsed(ccomp.position)
      }

      // fixed forms omit optional usage, other forms always write it
      if (schema.ediVersion.ediForm.fixed) {
        if (ccomp.usage != Usage.OptionalUsage)
          formatter.keyValuePair(usageKey, ccomp.usage.code.toString)
      } else
        formatter.keyValuePair(usageKey, ccomp.usage.code.toString)

      formatter.keyCountOptionalPair(countKey, ccomp.count)

      depend.foreach(x => formatter.keyValuePair(controlValKey, x))

      if (inline)
        writeCompositeDetails(comp)
      formatter.closeGrouping()
    }

    // Gives each component the default position dfltpos + i, so with dfltpos 1 the third entry
    // expects position 3 and omits its position when it is 3. Fixed components pass their control
    // value as the dependency; delimited ones pass None.
    def writeComponents(remain: List[SegmentComponent], dfltpos: Int): Unit = {

      remain.zipWithIndex.foreach{
        case (comp, i) =>
          val pos = dfltpos + i
          comp match {
            case d: DelimitedElementComponent => writeElement(d, None, pos)
            case f: FixedElementComponent => writeElement(f, f.controlVal, pos)

            case d: DelimitedCompositeComponent => writeComposite(d, None, pos)
            case f: FixedCompositeComponent => writeComposite(f, f.controlVal, pos)
          }
      }
    }

    def writePosition(key: String, position: SegmentPosition): YamlFormatter =
      formatter.keySimplePositionOptionalPair(key, position)

    // Segments without an ident are written inline by tag with full details; identified segments
    // are only referenced. Usage is left out for every fixed form here, unlike element components,
    // which keep non-optional usage.
    def writeReferenceComponent(refer: ReferenceComponent): Unit = {
      val segment = refer.segment
      formatter.openGrouping(segment.ident.nonEmpty)
          .keyValueOptionalQuote(idRefKey, segment.ident)
      writePosition(positionKey, refer.position)
      if (segment.ident.isEmpty)
        formatter.keyValueQuote(tagKey, segment.tag)
      if (!schema.ediVersion.ediForm.fixed)
        formatter.keyValuePair(usageKey, refer.usage.code)
      formatter.keyCountOptionalPair(countKey, refer.count)

      if (segment.ident.isEmpty)
        writeSegmentDetails(segment)
      formatter.closeGrouping()
    }

    // A loop wrapper records its group id, start and end positions and, outside fixed forms, its
    // usage, then nests the wrapped group under groupKey.
    def writeWrapperComponent(wrap: LoopWrapperComponent): Unit = {
      formatter.openGrouping(false)
          .keyValueQuote(wrapIdKey, wrap.groupId)
      writePosition(positionKey, wrap.position)
      writePosition(endPositionKey, wrap.endPosition)
      if (!schema.ediVersion.ediForm.fixed)
        formatter.keyValuePair(usageKey, wrap.usage.code)

      formatter.keyLine(groupKey)
      writeGroupComponent(wrap.wrapped)
      formatter.closeGrouping()
    }

    def writeGroupComponent(group: GroupComponent): Unit = {
      formatter.openGrouping(false)
          .keyValueQuote(groupIdKey, group.ident)
          .keyCountOptionalPair(countKey, group.count)

      if (!schema.ediVersion.ediForm.fixed)
        formatter.keyValuePair(usageKey, group.usage.code)

      // The group's position is written only when it differs from its first item's position, so
      // the group must hold at least one item; head on an empty list throws
      // NoSuchElementException.
      val childPos = group.seq.items.head.position
      if (group.position != childPos)
        formatter.keyValueQuote(positionKey, group.position.slot)

      writeStructureComps(itemsKey, group.seq.items)
      formatter.closeGrouping()
    }

    def writeStructureComps(key: String, segments: List[StructureComponent]): Unit = {
      // Holds the last area reference written in this call, starting empty; only area groups
      // update it, so consecutive groups with areas A, A, B produce two references, A then B.
      var area = ""
      formatter.keyLine(key)
      segments.foreach {
        case refer: ReferenceComponent =>
          writeReferenceComponent(refer)
        case wrap: LoopWrapperComponent =>
          writeWrapperComponent(wrap)
        case group: GroupComponent =>
          group.areaRef match {
            // consecutive groups of the same area produce a single area reference
            case Some(a) =>
              if (area != a) {
                formatter.openGrouping(true).keyValueQuote(areaRefKey, a)
                    .keyCountOptionalPair(countKey, group.count)
                if (!schema.ediVersion.ediForm.fixed)
                  formatter.keyValuePair(usageKey, group.usage.code)

                val childPos = group.seq.items.head.position
                if (group.position != childPos)
                  formatter.keyValueQuote(positionKey, group.position.slot)
                formatter.closeGrouping()
              }
              area = a
            case None =>
              writeGroupComponent(group)
          }
      }
    }

    // Writes one form-specific attribute by runtime type: Ints as they are, non-empty strings,
    // nested java.util.Map values as embedded groupings written recursively, and nulls and empty
    // strings not at all; any other type throws IllegalArgumentException.
    def writePair(key: String, value: Any) : Unit = {
      value match {
        case i : Int =>
          formatter.keyValuePair(key, i)
        case s : String =>
          if (s.length > 0) {

            // plain identifiers are written without quotes
            if (s.head.isLetter && s.forall(_.isLetterOrDigit))
              // For example X12 is written bare, while 1X or X-1 fail the test and are quoted.
              formatter.keyValuePair(key, s)
            else
              formatter.keyValueQuote(key, s)
          }
        case m : java.util.Map[String, _] =>
          formatter.writeKey(key)
          formatter.openEmbeddedGrouping()
          val iter = m.keySet().iterator()
          while (iter.hasNext) {
            val key1 = iter.next()
            writePair(key1, m.get(key1))
          }
          formatter.closeEmbeddedGrouping()
        case null =>
        case v => throw new IllegalArgumentException("No support for type " + v.getClass)
      }
    }

    // Skips empty maps entirely; otherwise writes each entry with both key and value quoted, in
    // the map's key iteration order.
    def writeMapValue(key: String, map: Map[String, String]): Unit = {
      if (map.nonEmpty) {
        formatter.writeKey(key)
        formatter.openEmbeddedGrouping()
        map.keySet.foreach {
          key =>
            formatter.keyQuoteValueQuote(key, map(key))
        }
        formatter.closeEmbeddedGrouping()
      }
    }

    def writeSegmentComponents(comps: List[SegmentComponent]): Unit = {
      writeComponents(comps, 1)
    }

    // Writes a segment body: the name, then either the variant tag or a tag that differs from the
    // ident, then components under valuesKey and, when present, rules.
    def writeSegmentDetails(segment: Segment): Unit = {
      formatter.keyValueOptionalQuote(nameKey, segment.name)
      segment match {
        case v :VariantSegment =>
          formatter.keyValueQuote(variantTagKey, v.tag)
        case _ =>
          if (segment.ident != segment.tag)
            formatter.keyValuePair(tagKey, segment.tag)
      }

      formatter.keyLine(valuesKey)

      writeSegmentComponents(segment.components)

      if (segment.rules.nonEmpty) {
        formatter.keyLine(rulesKey)
        segment.rules.foreach {
          rule =>
            // Each rule becomes one flow-style line with its code and its components' positions,
            // so a rule over positions 2 and 3 yields items: [2, 3]; head requires every rule to
            // have at least one component.
            formatter.writeIndented("- { " + typeKey + ": " + rule.code + ", " + itemsKey + ": [" +
                rule.components.head.position.toString +
                rule.components.tail.map {
                  comp =>
                    ", " + comp.position.toString
                }.mkString + "] }")
        }
      }
    }

    formatter.keyValuePair(formKey, schema.ediVersion.ediForm.text)
    formatter.keyValueOptionalQuote(versionKey, schema.ediVersion.version)

    // Imports go on one flow-style line with each path in single quotes, such as [ 'a.yaml',
    // 'b.yaml' ].
    if (imports.nonEmpty) {
        formatter.writeIndented(importsKey + ": [ '" + imports.head + "'" +
          imports.tail.map(x => ", '" + x + "'").mkString + " ]")
    }

    // Writes one structure's id, name and optional class, then its body according to the form's
    // layout: named areas, heading/detail/summary sections, or, for unsectioned forms, the heading
    // alone under dataKey.
    def writeStructure(struct: Structure): Unit = {

      formatter
          .keyValueOptionalQuote(idKey, struct.ident)
          .keyValueOptionalQuote(nameKey, struct.name)

      struct.group match {
        case Some(g) => formatter.keyValueQuote(classKey, g)
        case _ =>
      }

      if (schema.ediVersion.ediForm.layout.sectioned) {
        if (schema.ediVersion.ediForm.layout.areas) {
          formatter.keyLine(areasKey)
          // Areas are written in sorted key order, so output does not depend on the map's
          // iteration order.
          val keys = struct.areas.keys.toList.sorted
          keys.foreach { key =>
            formatter.openGrouping(false).keyValueQuote(areaCodeKey, key)
            val items = struct.areas(key).items
            items match {
              // An area holding a single group with an area reference collapses to that reference;
              // any other non-empty list is written item by item, and an empty area throws
              // IllegalStateException.
              case (g: GroupComponent) :: Nil if g.areaRef.isDefined =>
                formatter.keyValueQuote(areaRefKey, g.areaRef.get)
              case b :: bs => writeStructureComps(itemsKey, items)
              case _ => throw new IllegalStateException("Area " + key + " is not a single group")
            }
            formatter.closeGrouping()
          }
        } else {
          struct.heading.foreach(seq => writeStructureComps(headingKey, seq.items))
          struct.detail.foreach(seq => writeStructureComps(detailKey, seq.items))
          struct.summary.foreach(seq => writeStructureComps(summaryKey, seq.items))
        }
      } else {
        struct.heading.foreach(seq => writeStructureComps(dataKey, seq.items))
      }
    }

    // Number of non-empty top-level maps, 0 to 4; with one structure and no segments, composites
    // or elements it is 1, and that structure is written at top level without structuresKey.
    val groupCount = countNonEmpty(schema.structures) +
        countNonEmpty(schema.segments) +
        countNonEmpty(schema.composites) +
        countNonEmpty(schema.elements)

    if (schema.structures.nonEmpty) {
      // if only struct in file don't write key
      if (groupCount == 1 && schema.structures.size == 1) {
        schema.structures.values.foreach { writeStructure }
      } else {
        formatter.keyLine(structuresKey)

        schema.structures.values.toList.foreach{
          struct =>
            formatter.openGrouping()
            writeStructure(struct)
            formatter.closeGrouping()
        }
      }
    }

    if (schema.segments.nonEmpty) {
      // if only segment in file don't write key
      if (groupCount == 1 && schema.segments.size == 1) {
        schema.segments.values.foreach {
          case segment =>
            // A lone segment is identified by its ident; writeSegmentDetails adds a differing tag.
            formatter.keyValueOptionalQuote(idKey, segment.ident)
            writeSegmentDetails(segment)
        }
      } else {
        formatter.keyLine(segmentsKey)

        schema.segments.values.toList.foreach {
          // In the list form, segments with an empty ident are skipped and appear nowhere in this
          // section.
          case segment if segment.ident.nonEmpty =>
            formatter.openGrouping()
                .keyValueOptionalQuote(idKey, segment.ident)
            writeSegmentDetails(segment)
            formatter.closeGrouping()
          case _ =>
        }
      }
    }

    if (schema.composites.nonEmpty) {
      formatter.keyLine(compositesKey)

      schema.composites.values.toList.foreach { comp =>
        // Composites are always listed under compositesKey, even when they are the only
        // definitions in the schema.
        formatter.openGrouping().keyValueOptionalQuote(idKey, comp.ident).keyValueOptionalQuote(nameKey, comp.name)
        writeCompositeDetails(comp)
        formatter.closeGrouping()
      }
    }

    if (schema.elements.nonEmpty) {
      formatter.keyLine(elementsKey)
      // The formatter's indentation is raised by one for the element entries and lowered again
      // afterwards, so any later output keeps the prior depth.
      formatter.indentCount += 1
      schema.elements.values.toList.foreach { elem =>
        formatter.openGrouping(true).keyValueOptionalQuote(idKey, elem.ident).keyValueOptionalQuote(nameKey, elem.name)
        writeElementDetails(elem)
        formatter.closeGrouping()
      }
      formatter.indentCount -= 1
    }
  }

}
