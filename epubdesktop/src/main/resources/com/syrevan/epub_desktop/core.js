// ReflowableControl's page script. It is run once in each chapter page after the page has loaded.
// A chapter is paged with CSS columns: the body gets the height of the page and as many columns
// per page as the page shows (one, or two when double paged); the overflowing columns run on to
// the right (to the left in right-to-left books, downwards in vertical writing) and a page is
// shown by scrolling the window by one page width. Functions answer with strings, which is what
// the Java side reads; events go to Java through alert("systemevent:...").
// Text positions are (element index, character offset): the element index counts the body as 0
// and then its descendant elements in document order; the offset counts the characters of the
// element's text nodes.

var skyFontUnit = 'px';
var skyLayout = null;
var skyPageIndex = 0;
var skyForegroundColor = null;
var skySelection = null;
var skyColoredElements = [];

function setFontUnit(unit) {
	skyFontUnit = unit;
}

function skyAlert(name, query) {
	alert('systemevent:' + name + '?' + query);
}

// ----------------------------------------------------------------------------------------------
// layout
// ----------------------------------------------------------------------------------------------

function skyStyleElement(id) {
	var e = document.getElementById(id);
	if (e == null) {
		e = document.createElement('style');
		e.setAttribute('id', id);
		var parent = document.head || document.getElementsByTagName('head')[0] || document.documentElement;
		parent.appendChild(e);
	}
	return e;
}

// the built-in style skyepub.css, which the control serves from its ScriptListener, comes last
function skyLinkBuiltInStyle() {
	if (document.getElementById('skyepub-css') != null) return;
	var link = document.createElement('link');
	link.setAttribute('id', 'skyepub-css');
	link.setAttribute('rel', 'stylesheet');
	link.setAttribute('type', 'text/css');
	link.setAttribute('href', 'skyepub.css');
	var parent = document.head || document.getElementsByTagName('head')[0] || document.documentElement;
	parent.appendChild(link);
}

// resizeLayout(width, height, fontName, fontSize, lineSpacing, horizontalGapRatio, verticalGapRatio,
//              isDoublePaged, isLoading [, isRTL, useUniqueIndexes, isVertical, fr, ed, re])
function resizeLayout(width, height, fontName, fontSize, lineSpacing, horizontalGapRatio, verticalGapRatio,
		isDoublePaged, isLoading, isRTL, useUniqueIndexes, isVertical) {
	var root = document.documentElement;
	if (isRTL === undefined) isRTL = window.getComputedStyle(root).direction == 'rtl';
	if (isVertical === undefined) {
		var wm = window.getComputedStyle(root).writingMode || window.getComputedStyle(root).webkitWritingMode || '';
		isVertical = wm.indexOf('vertical') == 0;
	}
	var columns = (isDoublePaged && !isVertical) ? 2 : 1;
	var pageSize = isVertical ? height : width;
	// an even gap, half of it on each side of a page, keeps the pages exactly one page size apart
	var gap = 2 * Math.round(pageSize * horizontalGapRatio / columns / 2);
	var verticalPadding = Math.round((isVertical ? width : height) * verticalGapRatio / 2);
	skyLayout = {
		width: width, height: height, columns: columns, gap: gap,
		isRTL: isRTL && !isVertical, isVertical: isVertical, pageSize: pageSize
	};

	var css = 'html { margin: 0 !important; padding: 0 !important; overflow: hidden !important;'
		+ ' width: ' + width + 'px !important; height: ' + height + 'px !important;'
		+ ' background: transparent !important;'
		+ (isVertical ? ' -webkit-writing-mode: vertical-rl; writing-mode: vertical-rl;' : '')
		+ (skyLayout.isRTL ? ' direction: rtl;' : '') + ' }\n';
	css += 'body { margin: 0 !important; box-sizing: border-box !important; overflow: visible !important;'
		+ ' width: ' + width + 'px !important; height: ' + height + 'px !important;'
		+ ' max-width: none !important; max-height: none !important; background: transparent !important;'
		+ (isVertical
			? ' padding: ' + (gap / 2) + 'px ' + verticalPadding + 'px !important;'
			: ' padding: ' + verticalPadding + 'px ' + (gap / 2) + 'px !important;')
		// a column width just under the share of each column (one column alone makes no columns
		// by count)
		+ ' -webkit-column-width: ' + (pageSize / columns - gap - 1) + 'px !important; column-width: ' + (pageSize / columns - gap - 1) + 'px !important;'
		+ ' -webkit-column-count: ' + (columns > 1 ? columns : 'auto') + ' !important; column-count: ' + (columns > 1 ? columns : 'auto') + ' !important;'
		+ ' -webkit-column-gap: ' + gap + 'px !important; column-gap: ' + gap + 'px !important;'
		+ ' column-fill: auto !important;'
		+ ' font-size: ' + fontSize + skyFontUnit + ' !important; }\n';
	// line spacing in percent of the usual line height (1.2)
	if (lineSpacing > 0) {
		css += 'body, body * { line-height: ' + (1.2 * lineSpacing / 100) + ' !important; }\n';
	}
	if (fontName != null && fontName.length != 0) {
		css += 'body, body * { font-family: "' + fontName + '" !important; }\n';
	}
	var inner = isVertical ? (width - 2 * verticalPadding) : (height - 2 * verticalPadding);
	css += 'img, svg, video, table { max-width: 100% !important; max-height: ' + inner + 'px !important; }\n';
	css += 'img, svg, video { -webkit-column-break-inside: avoid; break-inside: avoid; object-fit: contain; }\n';
	css += '::selection { background: rgba(80, 130, 220, 0.35); }\n';
	skyStyleElement('skyepub-layout').textContent = css;
	skyLinkBuiltInStyle();
	skyInstallHandlers();
	if (skyForegroundColor != null) setForegroundColor(skyForegroundColor);

	// the page is measured once the new style has been laid out
	root.style.removeProperty(isVertical ? 'height' : 'width');
	setTimeout(function() {
		document.body.offsetWidth;
		var count = skyPageCount();
		var scroll = document.scrollingElement || document.documentElement;
		var documentWidth = isVertical ? scroll.scrollHeight : scroll.scrollWidth;
		// the root spans all pages, so that the last page too can be scrolled to in full
		root.style.setProperty(isVertical ? 'height' : 'width', (count * pageSize) + 'px', 'important');
		skyLayout.count = count;
		movePage(Math.min(skyPageIndex, count - 1));
		skyAlert('pagingEnd', 'gap=' + gap + '&pageWidth=' + pageSize + '&numberOfPages=' + count
			+ '&pageFactor=' + pageSize + '&time=' + new Date().getTime() + '&documentWidth=' + documentWidth
			+ '&heightFactor=' + height + '&end');
	}, 20);
}

function skyPageCount() {
	if (skyLayout == null || document.body == null) return 1;
	var scroll = document.scrollingElement || document.documentElement;
	var extent = skyLayout.isVertical ? scroll.scrollHeight : scroll.scrollWidth;
	var count = Math.ceil((extent - 1) / skyLayout.pageSize);
	return Math.max(1, count);
}

function getTotalPageCount() {
	return '' + skyPageCount();
}

function movePage(pageIndex) {
	if (pageIndex < 0) pageIndex = 0;
	skyPageIndex = pageIndex;
	if (skyLayout == null) return;
	var offset = pageIndex * skyLayout.pageSize;
	if (skyLayout.isVertical) {
		window.scrollTo(0, offset);
	} else if (skyLayout.isRTL) {
		window.scrollTo(-offset, 0);
	} else {
		window.scrollTo(offset, 0);
	}
}

// the page that a point in document coordinates lies on
function skyPageOf(x, y) {
	if (skyLayout == null) return 0;
	var size = skyLayout.pageSize;
	var page;
	if (skyLayout.isVertical) {
		page = Math.floor(y / size);
	} else if (skyLayout.isRTL) {
		page = x >= 0 ? 0 : Math.ceil(-x / size);
	} else {
		page = Math.floor(x / size);
	}
	return Math.max(0, Math.min(page, (skyLayout.count || skyPageCount()) - 1));
}

function skyPageOfRect(r) {
	if (r == null) return 0;
	return skyPageOf(r.left + window.scrollX + 1, r.top + window.scrollY + 1);
}

function skyFirstRect(target) {
	var rects = target.getClientRects();
	for (var i = 0; i < rects.length; i++) {
		if (rects[i].width > 0 || rects[i].height > 0) return rects[i];
	}
	return rects.length != 0 ? rects[0] : target.getBoundingClientRect();
}

function skyPageOfNode(node) {
	if (node == null) return -1;
	var target = node;
	if (node.nodeType != 1 || node.getClientRects().length == 0) {
		target = document.createRange();
		target.selectNodeContents(node);
		if (target.getClientRects().length == 0) {
			target.selectNode(node);
		}
	}
	return skyPageOfRect(skyFirstRect(target));
}

function getPageIndexById2(id) {
	var e = document.getElementById(id);
	if (e == null) {
		var named = document.getElementsByName(id);
		if (named.length != 0) e = named[0];
	}
	if (e == null) return '-1';
	return '' + skyPageOfNode(e);
}

function getPageIndexFromUniqueIndex(index) {
	var e = skyElements()[index];
	if (e == null) return 'NaN';
	return '' + skyPageOfNode(e);
}

// ----------------------------------------------------------------------------------------------
// element indexes and text offsets
// ----------------------------------------------------------------------------------------------

function skyElements() {
	var list = [document.body];
	var all = document.body.getElementsByTagName('*');
	for (var i = 0; i < all.length; i++) list.push(all[i]);
	return list;
}

function skyIndexOfElement(element) {
	if (element === document.body) return 0;
	var all = document.body.getElementsByTagName('*');
	for (var i = 0; i < all.length; i++) {
		if (all[i] === element) return i + 1;
	}
	return 0;
}

function skyTextNodes(root) {
	var nodes = [];
	var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
	while (walker.nextNode()) nodes.push(walker.currentNode);
	return nodes;
}

function skyTextOffsetIn(element, textNode) {
	var nodes = skyTextNodes(element);
	var count = 0;
	for (var i = 0; i < nodes.length; i++) {
		if (nodes[i] === textNode) return count;
		count += nodes[i].length;
	}
	return count;
}

// a DOM boundary point (container, offset) as {index, offset}
function skyPointToIndexes(container, offset) {
	var element, textOffset;
	if (container.nodeType == 3) {
		element = container.parentNode;
		while (element.nodeType != 1) element = element.parentNode;
		textOffset = skyTextOffsetIn(element, container) + offset;
	} else {
		element = container;
		textOffset = 0;
		for (var i = 0; i < offset && i < container.childNodes.length; i++) {
			textOffset += (container.childNodes[i].textContent || '').length;
		}
	}
	if (!document.body.contains(element)) {
		element = document.body;
		textOffset = 0;
	}
	return { index: skyIndexOfElement(element), offset: textOffset };
}

// {index, offset} as a DOM boundary point; an end point prefers the end of a text node
function skyIndexesToPoint(index, offset, isEnd) {
	var element = skyElements()[index];
	if (element == null) return null;
	var nodes = skyTextNodes(element);
	var count = 0;
	for (var i = 0; i < nodes.length; i++) {
		var length = nodes[i].length;
		if (offset < count + length || (isEnd && offset == count + length)) {
			return { node: nodes[i], offset: offset - count };
		}
		count += length;
	}
	if (nodes.length != 0) {
		var last = nodes[nodes.length - 1];
		return { node: last, offset: last.length };
	}
	return { node: element, offset: 0 };
}

function skyRange(startIndex, startOffset, endIndex, endOffset) {
	var s = skyIndexesToPoint(startIndex, startOffset, false);
	var e = skyIndexesToPoint(endIndex, endOffset, true);
	if (s == null || e == null) return null;
	var range = document.createRange();
	try {
		range.setStart(s.node, s.offset);
		range.setEnd(e.node, e.offset);
	} catch (error) {
		return null;
	}
	return range;
}

// getRects(startIndex, startOffset, endIndex, lastOffset): the line boxes of the text from the
// start up to and including the character at lastOffset, in document coordinates
function getRects(startIndex, startOffset, endIndex, lastOffset) {
	var range = skyRange(startIndex, startOffset, endIndex, lastOffset + 1);
	if (range == null) return '';
	var result = '';
	var nodes = skyTextNodes(range.commonAncestorContainer.nodeType == 3
		? range.commonAncestorContainer.parentNode : range.commonAncestorContainer);
	var sx = window.scrollX, sy = window.scrollY;
	for (var i = 0; i < nodes.length; i++) {
		var node = nodes[i];
		if (!range.intersectsNode(node)) continue;
		var part = document.createRange();
		part.selectNodeContents(node);
		if (node === range.startContainer) part.setStart(node, range.startOffset);
		if (node === range.endContainer) part.setEnd(node, range.endOffset);
		if (part.collapsed) continue;
		var rects = part.getClientRects();
		for (var j = 0; j < rects.length; j++) {
			var r = rects[j];
			if (r.width < 1 || r.height < 1) continue;
			result += 'left=' + Math.round(r.left + sx) + '&top=' + Math.round(r.top + sy)
				+ '&right=' + Math.round(r.right + sx) + '&bottom=' + Math.round(r.bottom + sy) + '&end###';
		}
	}
	return result;
}

// ----------------------------------------------------------------------------------------------
// selection
// ----------------------------------------------------------------------------------------------

function saveSelectionByUniqueIndexes() {
	var selection = window.getSelection();
	if (selection == null || selection.rangeCount == 0) {
		skySelection = null;
		return;
	}
	var range = selection.getRangeAt(0);
	var s = skyPointToIndexes(range.startContainer, range.startOffset);
	var e = skyPointToIndexes(range.endContainer, range.endOffset);
	skySelection = { anchorIndex: s.index, anchorOffset: s.offset, focusIndex: e.index, focusOffset: e.offset };
}

function skySavedSelection() {
	if (skySelection == null) saveSelectionByUniqueIndexes();
	return skySelection;
}

function getAnchorNodeIndex() {
	var s = skySavedSelection();
	return s == null ? '' : '' + s.anchorIndex;
}

function getAnchorOffset() {
	var s = skySavedSelection();
	return s == null ? '' : '' + s.anchorOffset;
}

function getFocusNodeIndex() {
	var s = skySavedSelection();
	return s == null ? '' : '' + s.focusIndex;
}

function getFocusOffset() {
	var s = skySavedSelection();
	return s == null ? '' : '' + s.focusOffset;
}

// ----------------------------------------------------------------------------------------------
// search and text
// ----------------------------------------------------------------------------------------------

// findAll(key): one record per match, each ended by "=====":
// uniqueIndex#####startOffset#####endOffset#####pageIndex#####nodeName#####text
function findAll(key) {
	if (key == null || key.length == 0 || document.body == null) return '';
	var lowerKey = key.toLowerCase();
	var result = '';
	var nodes = skyTextNodes(document.body);
	for (var i = 0; i < nodes.length; i++) {
		var node = nodes[i];
		var data = node.data;
		var lower = data.toLowerCase();
		var at = lower.indexOf(lowerKey);
		if (at == -1) continue;
		var element = node.parentNode;
		var index = skyIndexOfElement(element);
		var base = skyTextOffsetIn(element, node);
		while (at != -1) {
			var range = document.createRange();
			range.setStart(node, at);
			range.setEnd(node, at + key.length);
			var page = skyPageOfRect(skyFirstRect(range));
			var from = Math.max(0, at - 30);
			var text = data.substring(from, Math.min(data.length, at + key.length + 30));
			text = text.replace(/[\r\n\t]+/g, ' ').replace(/#####|=====/g, ' ');
			result += index + '#####' + (base + at) + '#####' + (base + at + key.length) + '#####'
				+ page + '#####' + element.nodeName.toLowerCase() + '#####' + text + '=====';
			at = lower.indexOf(lowerKey, at + key.length);
		}
	}
	return result;
}

function getTextInBody() {
	if (document.body == null) return '';
	var nodes = skyTextNodes(document.body);
	var text = '';
	for (var i = 0; i < nodes.length; i++) text += nodes[i].data;
	return text;
}

// getTextInPage(): offset of the page's first character in the body's text (getTextInBody), the
// number of characters up to the page's last one and that text, joined by "ASDFASDFASDF"
function getTextInPage() {
	if (document.body == null) return '';
	var nodes = skyTextNodes(document.body);
	var count = 0, first = -1, last = -1, body = '';
	var range = document.createRange();
	for (var i = 0; i < nodes.length; i++) {
		var node = nodes[i];
		var length = node.length;
		body += node.data;
		range.selectNodeContents(node);
		var rects = range.getClientRects();
		var lowest = null, highest = null;
		for (var j = 0; j < rects.length; j++) {
			var p = skyPageOfRect(rects[j]);
			if (lowest == null || p < lowest) lowest = p;
			if (highest == null || p > highest) highest = p;
		}
		if (lowest != null && lowest <= skyPageIndex && highest >= skyPageIndex) {
			if (lowest == skyPageIndex && highest == skyPageIndex) {
				if (first == -1) first = count;
				last = count + length;
			} else {
				// the node runs over a page boundary: its characters are taken one by one
				for (var k = 0; k < length; k++) {
					range.setStart(node, k);
					range.setEnd(node, k + 1);
					var cr = range.getClientRects();
					if (cr.length == 0 || skyPageOfRect(cr[0]) != skyPageIndex) continue;
					if (first == -1) first = count + k;
					last = count + k + 1;
				}
			}
		}
		count += length;
	}
	if (first == -1) return '0ASDFASDFASDF0ASDFASDFASDF';
	return first + 'ASDFASDFASDF' + (last - first) + 'ASDFASDFASDF' + body.substring(first, last);
}

// ----------------------------------------------------------------------------------------------
// clicks
// ----------------------------------------------------------------------------------------------

function skyLinkOf(element) {
	for (var e = element; e != null && e.nodeType == 1; e = e.parentNode) {
		if (e.nodeName.toLowerCase() == 'a') {
			var href = e.getAttribute('href') || e.getAttributeNS('http://www.w3.org/1999/xlink', 'href');
			if (href != null && href.length != 0) return href;
		}
	}
	return null;
}

function skyMediaSource(element) {
	if (element.currentSrc) return element.currentSrc;
	if (element.getAttribute('src')) return element.getAttribute('src');
	var sources = element.getElementsByTagName('source');
	if (sources.length != 0) return sources[0].getAttribute('src') || '';
	return '';
}

// getNodeInformation(x, y): the element at a point of the page, in the form
// name=..&source=..&mediaSource=..&hReference=..&hasVideo=..&hasFrame=..&end
function getNodeInformation(x, y) {
	var element = document.elementFromPoint(x, y);
	if (element == null) return '';
	var name = element.nodeName.toLowerCase();
	var source = '';
	var mediaSource = '';
	if (name == 'img' || name == 'iframe' || name == 'embed') {
		source = element.getAttribute('src') || '';
	} else if (name == 'image') {
		source = element.getAttributeNS('http://www.w3.org/1999/xlink', 'href') || element.getAttribute('href') || '';
	}
	if (name == 'video' || name == 'audio') {
		mediaSource = skyMediaSource(element);
	}
	var link = skyLinkOf(element);
	var hReference = link == null ? '' : 'href=' + link + '&time=' + new Date().getTime();
	return 'name=' + name + '&source=' + source + '&mediaSource=' + mediaSource + '&hReference=' + hReference
		+ '&hasVideo=' + (name == 'video') + '&hasFrame=' + (name == 'iframe') + '&end';
}

function skyInstallHandlers() {
	if (window.skyHandlersInstalled) return;
	window.skyHandlersInstalled = true;
	// links never navigate the page itself: a mouse click reaches the control through
	// getNodeInformation, a link opened from the keyboard is passed on as a link event
	document.addEventListener('click', function(event) {
		var link = skyLinkOf(event.target);
		if (link == null) return;
		event.preventDefault();
		if (event.detail == 0 && link.indexOf('javascript') != 0) {
			skyAlert('link', 'href=' + link + '&time=' + new Date().getTime());
		}
	}, true);
	window.addEventListener('error', function(event) {
		skyAlert('msg', 'message=' + event.message + '&end');
	});
}

// ----------------------------------------------------------------------------------------------
// colours and media
// ----------------------------------------------------------------------------------------------

function setForegroundColor(color) {
	skyForegroundColor = color;
	var value = color.charAt(0) == '#' || color.indexOf('rgb') == 0 ? color : '#' + color;
	skyStyleElement('skyepub-foreground').textContent = 'html, body, body * { color: ' + value + ' !important; }';
}

function changeElementColorById(id, color) {
	var e = document.getElementById(id);
	if (e == null) return;
	skyColoredElements.push({ element: e, color: e.style.getPropertyValue('color'), priority: e.style.getPropertyPriority('color') });
	e.style.setProperty('color', color, 'important');
}

function restoreElementColor() {
	for (var i = skyColoredElements.length - 1; i >= 0; i--) {
		var saved = skyColoredElements[i];
		saved.element.style.setProperty('color', saved.color, saved.priority);
	}
	skyColoredElements = [];
}

function stopMedia() {
	var media = document.querySelectorAll('audio, video');
	for (var i = 0; i < media.length; i++) {
		media[i].pause();
	}
}
