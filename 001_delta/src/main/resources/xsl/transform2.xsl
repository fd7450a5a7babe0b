<?xml version="1.0" encoding="UTF-8"?>
<!-- Version 2 of the form template (version=2): the same JSON as transform.xsl, which nothing reads differently.
     {"reference": {"simple": {name: expression}, "complex": [{attributes, "columns": [{attributes}]}], "calcGroup": code},
      "data": {section code: {}, "$attrib$2": {key_r: {}}}, "info": {attributes}, "ui": {attributes}}. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:f="urn:delta:json">
    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:function name="f:string">
        <xsl:param name="value"/>
        <xsl:sequence select="concat('&quot;', replace(replace($value, '\\', '\\\\'), '&quot;', '\\&quot;'), '&quot;')"/>
    </xsl:function>

    <xsl:function name="f:attributes">
        <xsl:param name="element"/>
        <xsl:sequence select="string-join($element/@*/concat(f:string(name()), ':', f:string(.)), ',')"/>
    </xsl:function>

    <xsl:template match="/*">
        <xsl:text>{"reference":{"simple":{</xsl:text>
        <xsl:value-of select="reference/simple/concat(f:string(@name), ':', f:string(.))" separator=","/>
        <xsl:text>},"complex":[</xsl:text>
        <xsl:value-of select="reference/complex/concat('{', f:attributes(.), ',&quot;columns&quot;:[',
                string-join(columns/concat('{', f:attributes(.), '}'), ','), ']}')" separator=","/>
        <xsl:text>]</xsl:text>
        <xsl:value-of select="reference/@calcGroup/concat(',&quot;calcGroup&quot;:', f:string(.))"/>
        <xsl:text>},"data":{</xsl:text>
        <xsl:value-of select="data/section/concat(f:string(@code), ':{}'),
                data/attrib/concat('&quot;$attrib$2&quot;:{', f:string(@key_r), ':{}}')" separator=","/>
        <xsl:value-of select="concat('},&quot;info&quot;:{', f:attributes(info), '}')"/>
        <xsl:value-of select="ui/concat(',&quot;ui&quot;:{', f:attributes(.), '}')"/>
        <xsl:text>}</xsl:text>
    </xsl:template>
</xsl:stylesheet>
