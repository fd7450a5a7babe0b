/*
 * Carries one reference-table record for JSON output, built either from a DeltaNsiTable entity or
 * from only a name, title and flags. The entity constructor copies the columns, turns the stored
 * template into a mask and appends an X flag when no XML name exists. toString serializes through
 * one static ObjectMapper shared by all instances, whose JVM-default time zone applies to the date
 * fields.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NsiTableInfo {
	private Integer id;

	private String nsiName;

    private String nsiMask;
	private String title;

    private String tabName;
	/**
	 * Written as a date only; the "##default" zone falls back to the mapper's zone, which the
	 * static block sets to the JVM default.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "##default")
	private Date nsiDate;

	private String lastName;

	private Integer lastLen;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
	private Date lastDate;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default")
	private Date loadTs;

	private Integer loadRows;

	private String flags;

    /**
     * Shared by every instance, so its date format and zone must be set before the first toString
     * call.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static {
    	mapper.setTimeZone(TimeZone.getDefault());
    	mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }
    public NsiTableInfo(DeltaNsiTable nsiTable){
		this.id = nsiTable.getId();
		this.nsiName = nsiTable.getNsiName();
		// Example: template A\_B_ becomes A\.B. after the first replace and A_B. after the second;
		// a null template leaves nsiMask null.
		if(nsiTable.getNsiTmpl() != null) {
			// '_' wildcards become '.', escaped "\_" becomes a literal '_'
			this.nsiMask = nsiTable.getNsiTmpl().replace('_','.').replace("\\.","_");
		}
		this.title = nsiTable.getTitle();
		this.tabName = nsiTable.getTabName();
		this.nsiDate = nsiTable.getNsiDate();
		this.lastName = nsiTable.getLastName();
		this.lastLen = nsiTable.getLastLen();
		this.lastDate = nsiTable.getLastDate();
		this.loadTs = nsiTable.getLoadTs();
		this.loadRows = nsiTable.getLoadRows();
		this.flags = nsiTable.getFlags();

		// tables without an XML name get the "X" flag
		if(nsiTable.getXmlName() == null) {
			// Flags AB become ABX, and null flags become X.
			this.flags = this.flags == null ? "X" : this.flags + "X";
		}
	}

	public NsiTableInfo(String nsiName, String title, String flags) {
		this.nsiName = nsiName;
		this.title = title;
		this.flags = flags;
	}

    @Override
    public String toString(){
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
