<?xml version="1.0" encoding="UTF-8"?>
<!-- The forms menu (menu.delta) as JSON for MenuService and MenuEngine: {"forms": [node], "types": {"KO": ["1", ...]}}.
     Each form or folder element is a node {"type": "form" | "folder", "meta": {its attributes}, "content": [its nodes]};
     each child element of types is one value of the list named after it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>
    <xsl:key name="type" match="types/*" use="name()"/>

    <xsl:template match="/*">
        <xsl:text>{"forms":[</xsl:text>
        <xsl:apply-templates select="form|folder"/>
        <xsl:text>],"types":{</xsl:text>
        <xsl:for-each select="types/*[generate-id() = generate-id(key('type', name())[1])]">
            <xsl:if test="position() > 1">,</xsl:if>
            <xsl:value-of select="concat('&quot;', name(), '&quot;:[')"/>
            <xsl:for-each select="key('type', name())">
                <xsl:if test="position() > 1">,</xsl:if>
                <xsl:call-template name="string"/>
            </xsl:for-each>
            <xsl:text>]</xsl:text>
        </xsl:for-each>
        <xsl:text>}}</xsl:text>
    </xsl:template>

    <xsl:template match="form|folder">
        <xsl:if test="position() > 1">,</xsl:if>
        <xsl:value-of select="concat('{&quot;type&quot;:&quot;', name(), '&quot;,&quot;meta&quot;:{')"/>
        <xsl:for-each select="@*">
            <xsl:if test="position() > 1">,</xsl:if>
            <xsl:value-of select="concat('&quot;', name(), '&quot;:')"/>
            <xsl:call-template name="string"/>
        </xsl:for-each>
        <xsl:text>},"content":[</xsl:text>
        <xsl:apply-templates select="form|folder"/>
        <xsl:text>]}</xsl:text>
    </xsl:template>

    <!-- A JSON string: the value in quotes, its backslashes and quotes escaped. -->
    <xsl:template name="string">
        <xsl:variable name="value">
            <xsl:call-template name="escape">
                <xsl:with-param name="s" select="string(.)"/>
                <xsl:with-param name="c" select="'\'"/>
            </xsl:call-template>
        </xsl:variable>
        <xsl:text>"</xsl:text>
        <xsl:call-template name="escape">
            <xsl:with-param name="s" select="$value"/>
            <xsl:with-param name="c" select="'&quot;'"/>
        </xsl:call-template>
        <xsl:text>"</xsl:text>
    </xsl:template>

    <xsl:template name="escape">
        <xsl:param name="s"/>
        <xsl:param name="c"/>
        <xsl:choose>
            <xsl:when test="contains($s, $c)">
                <xsl:value-of select="concat(substring-before($s, $c), '\', $c)"/>
                <xsl:call-template name="escape">
                    <xsl:with-param name="s" select="substring-after($s, $c)"/>
                    <xsl:with-param name="c" select="$c"/>
                </xsl:call-template>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
