package de.dallera.app.widgets.tutorial;

import de.dallera.app.widgets.tutorial.shapes.OverlayShape;
import de.dallera.app.widgets.tutorial.util.AnchorPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the tutorialStep. It consists of one or more OverlayShapes to be drawn and an instruction.
 * There can only be one instruction per step.
 */
public final class TutorialStep {

	/**
	 * Kept by reference: the list passed in is the one that addOverlay changes and getOverlays
	 * returns.
	 */
	private final List<OverlayShape> overlays;
	private String instruction;
	private AnchorPoint instructionAnchor;
	private String title;

	public TutorialStep() {
		this(new ArrayList<OverlayShape>(), null);
	}

	public TutorialStep(OverlayShape overlay, String instruction) {
		// Wrapped in an ArrayList because Arrays.asList is fixed-size and addOverlay must be able
		// to add to it.
		this(new ArrayList<>(Arrays.asList(overlay)), instruction);
	}

	/**
	 * Anchor and title stay null until set. The setters return this for chaining.
	 */
	public TutorialStep(List<OverlayShape> overlays) {
		this(overlays, null);
	}

	public TutorialStep(List<OverlayShape> overlays, String instruction) {
		this.overlays = overlays;
		this.instruction = instruction;
	}

	public String getInstruction() {
		return instruction;
	}

	public List<OverlayShape> getOverlays() {
		return overlays;
	}

	public AnchorPoint getInstructionAnchor() {
		return instructionAnchor;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Add an other OverlayShape which will be drawn too.
	 * @param overlay the overlay shape to add
	 * @return the same object which is extended by the added overlay
	 */
	public TutorialStep addOverlay(OverlayShape overlay) {
		overlays.add(overlay);
		return this;
	}

	public TutorialStep setInstruction(String instruction) {
		this.instruction = instruction;
		return this;
	}

	public TutorialStep setInstructionAnchor(AnchorPoint instructionAnchor) {
		this.instructionAnchor = instructionAnchor;
		return this;
	}

	public TutorialStep setTitle(String title) {
		this.title = title;
		return this;
	}

}
