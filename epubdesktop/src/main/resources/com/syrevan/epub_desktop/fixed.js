// FixedControl's page script. The control injects it into every page frame as fixedScript.js
// (loadScriptForFrame) and evaluates it in the search view. It reports to the control through
// alert("systemevent:...") and answers the calls the control evaluates in a frame.
//
// A position is (index, offset): index 0 is the body and index n the n-th element under it in
// document order; offset counts the characters of the text nodes under that element (script and
// style text excluded). The elements and spans added here are left out of both counts, so
// positions read in one copy of a page are valid in every other copy, highlighted or not.
// Calls evaluated through evaluateString return nothing, a string or an integer.

var fxPageIndex;            // the page index given by startPage; undefined until then
var fxMouseDown = false;
var fxMarkerColor = '#FF0000';
var fxMarkers = [];

function fxOwn(node) {
	return node.nodeType == 1 && (node.id == 'fxCanvas' || (node.className + '').indexOf('fxHighlight') != -1);
}

function fxSkipped(node) {
	var n = node.nodeName.toLowerCase();
	return n == 'script' || n == 'style';
}

function fxElements() {
	var list = [document.body];
	var all = document.body.getElementsByTagName('*');
	for (var i = 0; i < all.length; i++) {
		if (!fxOwn(all[i])) list.push(all[i]);
	}
	return list;
}

function fxTextNodes(root) {
	var nodes = [];
	(function walk(node) {
		for (var c = node.firstChild; c != null; c = c.nextSibling) {
			if (c.nodeType == 3) nodes.push(c);
			else if (c.nodeType == 1 && !fxSkipped(c)) walk(c);
		}
	})(root);
	return nodes;
}

// The offset under root of a DOM boundary point (container, offset).
function fxOffsetOf(root, container, offset) {
	var nodes = fxTextNodes(root), sum = 0, i;
	if (container.nodeType == 3) {
		for (i = 0; i < nodes.length && nodes[i] != container; i++) sum += nodes[i].length;
		return sum + offset;
	}
	// An element boundary stands before its child at offset (after all its children at the end).
	var stop = container.childNodes[offset];
	for (i = 0; i < nodes.length; i++) {
		var before = stop != null ? (stop.compareDocumentPosition(nodes[i]) & 2) != 0
			: container.contains(nodes[i]) || (container.compareDocumentPosition(nodes[i]) & 2) != 0;
		if (!before) break;
		sum += nodes[i].length;
	}
	return sum;
}

// The text node of nodes holding offset, and the offset within it. An end
// point prefers the end of a node, a start point the beginning of the next one.
function fxPoint(nodes, offset, isEnd) {
	var sum = 0;
	for (var i = 0; i < nodes.length; i++) {
		var len = nodes[i].length;
		if (isEnd ? offset <= sum + len : offset < sum + len) return { node: nodes[i], offset: Math.max(0, offset - sum) };
		sum += len;
	}
	return null;
}

function fxRange(startIndex, startOffset, endIndex, endOffset) {
	var elements = fxElements();
	var startRoot = elements[startIndex], endRoot = elements[endIndex];
	if (startRoot == null || endRoot == null) return null;
	var s = fxPoint(fxTextNodes(startRoot), startOffset, false);
	var e = fxPoint(fxTextNodes(endRoot), endOffset, true);
	if (s == null || e == null) return null;
	return { start: s, end: e };
}

function fxKey(startIndex, startOffset, endIndex, endOffset) {
	return startIndex + ',' + startOffset + ',' + endIndex + ',' + endOffset;
}

function fxBackground(color) {
	var m = /^#?([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})$/.exec(color);
	if (m == null) return color;
	return 'rgba(' + parseInt(m[1], 16) + ',' + parseInt(m[2], 16) + ',' + parseInt(m[3], 16) + ',0.45)';
}

function fxStyleSpan(span, color, isNote) {
	span.setAttribute('data-color', color);
	span.setAttribute('data-note', isNote ? 'true' : 'false');
	span.style.backgroundColor = fxBackground(color);
	span.style.borderBottom = isNote ? '2px dotted ' + color : '';
}

function fxSpans(key, forSearch) {
	var spans = document.getElementsByClassName(forSearch ? 'fxHighlight fxSearch' : 'fxHighlight');
	var list = [];
	for (var i = 0; i < spans.length; i++) {
		if (key != null && spans[i].getAttribute('data-key') != key) continue;
		if (!forSearch && spans[i].className.indexOf('fxSearch') != -1) continue;
		list.push(spans[i]);
	}
	return list;
}

function fxUnwrap(spans) {
	for (var i = 0; i < spans.length; i++) {
		var span = spans[i], parent = span.parentNode;
		if (parent == null) continue;
		while (span.firstChild) parent.insertBefore(span.firstChild, span);
		parent.removeChild(span);
		parent.normalize();
	}
}

// Wraps the text from (startIndex, startOffset) to (endIndex, endOffset) in spans.
function makeHighlight(startIndex, startOffset, endIndex, endOffset, color, isNote, forSearch) {
	var r = fxRange(startIndex, startOffset, endIndex, endOffset);
	if (r == null) return;
	var key = fxKey(startIndex, startOffset, endIndex, endOffset);
	var nodes = fxTextNodes(document.body);
	var from = nodes.indexOf(r.start.node), to = nodes.indexOf(r.end.node);
	for (var i = from; i <= to && i != -1; i++) {
		var node = nodes[i];
		var a = (i == from) ? r.start.offset : 0;
		var b = (i == to) ? r.end.offset : node.length;
		if (b <= a) continue;
		if (b < node.length) node.splitText(b);
		if (a > 0) node = node.splitText(a);
		var span = document.createElement('span');
		span.className = forSearch ? 'fxHighlight fxSearch' : 'fxHighlight';
		span.setAttribute('data-key', key);
		fxStyleSpan(span, color, isNote);
		node.parentNode.insertBefore(span, node);
		span.appendChild(node);
	}
}

function deleteHighlight(startIndex, startOffset, endIndex, endOffset) {
	fxUnwrap(fxSpans(fxKey(startIndex, startOffset, endIndex, endOffset), false));
}

// isNote arrives as the string "true" or "false".
function changeHighlight(startIndex, startOffset, endIndex, endOffset, color, isNote) {
	var spans = fxSpans(fxKey(startIndex, startOffset, endIndex, endOffset), false);
	for (var i = 0; i < spans.length; i++) fxStyleSpan(spans[i], color, isNote == true || isNote == 'true');
}

function clearMarkersForSearch() {
	fxUnwrap(fxSpans(null, true));
}

// Removes the highlights (not the search marks) and the SVG markers, before they are applied again.
function clearMarkers() {
	fxUnwrap(fxSpans(null, false));
	fxMarkers = [];
}

function clearSelection() {
	var sel = window.getSelection();
	if (sel != null) sel.removeAllRanges();
}

// "startIndex=0&startOffset=..&endIndex=0&endOffset=..&text=..&endselection", or "" when
// nothing is selected. Offsets are counted under the body (index 0).
function getSelectionInformation() {
	var sel = window.getSelection();
	if (sel == null || sel.rangeCount == 0 || sel.isCollapsed) return '';
	var range = sel.getRangeAt(0);
	var startOffset = fxOffsetOf(document.body, range.startContainer, range.startOffset);
	var endOffset = fxOffsetOf(document.body, range.endContainer, range.endOffset);
	return 'startIndex=0&startOffset=' + startOffset + '&endIndex=0&endOffset=' + endOffset +
		'&text=' + sel.toString() + '&endselection';
}

/* SVG text mode: rectangles drawn on a canvas over the page. */
function fxGetCanvas() {
	var canvas = document.getElementById('fxCanvas');
	if (canvas == null) {
		canvas = document.createElement('canvas');
		canvas.id = 'fxCanvas';
		canvas.style.position = 'absolute';
		canvas.style.left = '0px';
		canvas.style.top = '0px';
		canvas.style.zIndex = '100000';
		canvas.style.pointerEvents = 'none';
		document.body.appendChild(canvas);
	}
	var w = Math.max(document.documentElement.scrollWidth, window.innerWidth);
	var h = Math.max(document.documentElement.scrollHeight, window.innerHeight);
	if (canvas.width != w || canvas.height != h) { canvas.width = w; canvas.height = h; }
	return canvas;
}

function setMarkerColor(color) {
	fxMarkerColor = color;
}

function addMarkerForSVG(x, y, width, height, color) {
	fxMarkers.push({ x: x, y: y, width: width, height: height, color: color });
}

function drawMarkers() {
	var context = fxGetCanvas().getContext('2d');
	for (var i = 0; i < fxMarkers.length; i++) {
		var m = fxMarkers[i];
		context.globalAlpha = 0.3;
		context.fillStyle = m.color;
		context.fillRect(m.x, m.y, m.width, m.height);
		context.globalAlpha = 1;
		context.strokeStyle = fxMarkerColor;
		context.strokeRect(m.x, m.y, m.width, m.height);
	}
}

function clearCanvas() {
	var canvas = document.getElementById('fxCanvas');
	if (canvas != null) canvas.getContext('2d').clearRect(0, 0, canvas.width, canvas.height);
}

// Every match of key, case-insensitive, as "uniqueIndex#####startOffset#####endOffset#####
// pageIndex#####nodeName#####text=====" (uniqueIndex: the smallest element holding the match,
// text: the match with some context), or "not_found".
function findAll(key) {
	if (key == null || key.length == 0) return 'not_found';
	var nodes = fxTextNodes(document.body);
	var text = '';
	for (var i = 0; i < nodes.length; i++) text += nodes[i].nodeValue;
	var lower = text.toLowerCase(), k = key.toLowerCase(), elements = fxElements(), result = '';
	for (var p = lower.indexOf(k); p != -1; p = lower.indexOf(k, p + k.length)) {
		var s = fxPoint(nodes, p, false), e = fxPoint(nodes, p + k.length, true);
		var element = s.node.parentNode;
		while (fxOwn(element) || (element != document.body && !element.contains(e.node))) element = element.parentNode;
		var start = fxOffsetOf(element, s.node, s.offset);
		var context = text.substring(Math.max(0, p - 20), p + k.length + 20).replace(/\s+/g, ' ').replace(/#{5,}|={5,}/g, ' ').trim();
		result += elements.indexOf(element) + '#####' + start + '#####' + (start + k.length) + '#####0#####' +
			element.nodeName + '#####' + context + '=====';
	}
	return result.length == 0 ? 'not_found' : result;
}

/* The control runs startPage when the page's spread is shown and stopPage when it is hidden. */
function startPage(pageIndex) {
	fxPageIndex = pageIndex;
}

function stopPage() {
	var media = document.querySelectorAll('audio,video');
	for (var i = 0; i < media.length; i++) media[i].pause();
}

function fxMouse(type, e) {
	var box = document.documentElement.getBoundingClientRect();
	var x = Math.round(e.clientX - box.left), y = Math.round(e.clientY - box.top);
	alert('systemevent:' + type + ' x=' + x + '&y=' + y + '&pageIndex=' + fxPageIndex + '&end');
}

function fxClosest(node, test) {
	for (; node != null && node.nodeType == 1; node = node.parentNode) if (test(node)) return node;
	return null;
}

function fxInit() {
	if (window.fxInitialized || document.body == null) return;
	window.fxInitialized = true;
	document.addEventListener('mousedown', function (e) { fxMouseDown = true; fxMouse('mousedown', e); }, true);
	document.addEventListener('mousemove', function (e) { if (fxMouseDown) fxMouse('mousemove', e); }, true);
	document.addEventListener('mouseup', function (e) { fxMouseDown = false; fxMouse('mouseup', e); }, true);
	document.addEventListener('click', function (e) {
		var target = e.target.nodeType == 1 ? e.target : e.target.parentNode;
		var link = fxClosest(target, function (n) { return n.nodeName.toLowerCase() == 'a' && n.getAttribute('href') != null; });
		if (link != null) {
			// The control moves to a page of the book or hands any other link to its ClickListener.
			e.preventDefault();
			alert('systemevent:link href=' + link.getAttribute('href') + '&pageIndex=' + fxPageIndex + '&time=' + Date.now() + '&end');
			return;
		}
		var span = fxClosest(target, function (n) { return (n.className + '').indexOf('fxHighlight') != -1 && n.className.indexOf('fxSearch') == -1; });
		if (span != null) {
			var key = span.getAttribute('data-key').split(',');
			alert('systemevent:highlight startIndex=' + key[0] + '&startOffset=' + key[1] + '&endIndex=' + key[2] + '&endOffset=' + key[3] +
				'&color=' + span.getAttribute('data-color') + '&isNote=' + span.getAttribute('data-note') + '&endhighlight');
		}
	}, false);
}

try { fxInit(); } catch (err) {}
