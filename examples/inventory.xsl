<?xml version="1.0" encoding="UTF-8"?>
<!-- Lists the boards of an inventory such as inventory.xml, one line each: serial, location, status -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//pdmdb">
      <xsl:value-of select="concat(@serial, ' ', @location, ' ', @status, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
