/*
 * Two protection states, each carrying a label that matches its constant name.
 */
package app.dialog.model;

public enum ProtectionState {
	Protected("Protected"),
	UnProtected("UnProtected");
	
	private ProtectionState(String Label) {
		setLabel(Label);
	}
	
	private String Label;
	public String getLabel() {
		return Label;
	}
	public void setLabel(String label) {
		Label = label;
	}
}
