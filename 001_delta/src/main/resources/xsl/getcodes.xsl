<?xml version="1.0" encoding="UTF-8"?>
<!-- The section codes of a form's input template (*.elo) for MenuEngine: {"codes": ["code", ...]}, the keys of "data" in transform.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/*">
        <xsl:text>{"codes":[</xsl:text>
        <xsl:for-each select="data/section/@code">
            <xsl:if test="position() > 1">,</xsl:if>
            <xsl:call-template name="string"/>
        </xsl:for-each>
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

