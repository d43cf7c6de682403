package TelleZa;

public record InfoSnapshot(String snapName, String datastorname) {

	public String getSnapName() {
		return snapName;
	}

	public String getDatastorname() {
		return datastorname;
	}
}
