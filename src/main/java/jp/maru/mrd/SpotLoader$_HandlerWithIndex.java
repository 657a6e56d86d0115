/*
 * Pairs a Spot with a fixed index and loaded content, and toggles a phase that offsets the
 * reported index by 50.
 */
package jp.maru.mrd;

class SpotLoader$_HandlerWithIndex {
	final Spot handler;
	SpotContent _content;
	DialogImageContent _dialogImageContent;
	String _lpURL = null;
	private final int _index;
	private boolean _isIndexShifted;

	public SpotLoader$_HandlerWithIndex(Spot handler, int index) {
		_index = index;
		this.handler = handler;
	}

	public int getIndex() {
		return _index;
	}

	public void switchPhase() {
		_isIndexShifted = !_isIndexShifted;
	}

	// フェーズがずれている間はインデックスを50ずらす
	public int getIndexCurrentPhase() {
		// Example: index 3 reports 3 now and 53 next; after switchPhase, 53 now and 3 next.
		return _isIndexShifted ? _index + 50 : _index;
	}

	public int getIndexNextPhase() {
		return _isIndexShifted ? _index : _index + 50;
	}

	public void setContent(SpotContent content) {
		_content = content;
	}

}
