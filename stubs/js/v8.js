/*
 * Stand-in for the script core (asset js/v8.js), written from the Java side's calls: plain ES5 for
 * Rhino. It reads the project JSON, answers window.main and window.core.*, and drives the bridge
 * globals that PSCV8Manager registers (transaction, createProxy, setProperty, callMethod, animate,
 * goToView, ...). scripts/resources.sh copies it to src/main/assets/js/v8.js.
 *
 * Project JSON (getRawData(): the project's get_all JSON), an array whose first entry is the project:
 * [{"folders": [{"_id": the folderId the app passes to main, "data": {"width": 768, "height": 1024}}] (read only by
 *     the Java side: portrait when width < height, which sets the main window size and so projectMetrics),
 *   "bgColor": 0xRRGGBB as a number (optional), "navigation": true for the swipe pager (optional),
 *   "worlds": [{"id": "w1", "name" and "thumb" (optional: the folder menu's label, default the id, and
 *     thumbnail image name on the data host), "units": [unit, ...], "actions": {event: [action, ...]}}, ...]}]
 * Worlds are paged in their order, the first is shown first; worlds named "back" and "master" (optional)
 * lie under and over the pager instead.
 * unit: {"id", "stype" (image, Text, video, ...; a shape: "ellipse", "rect" or "path" with type "primitive"),
 *   "type" (optional, default "unit"), "data": {more createProxy info, e.g. path, statesInfo} (optional),
 *   "properties": {name: value, ...} sent by setProperty in order (transform {left, top, width, height},
 *   source, background {red, green, blue, alpha}, opacity, hidden, zindex (its order among its
 *   siblings, default its index), ...),
 *   "resources": [{"data": path, "metadata": {"size", "composition"}}] (optional; an image's source is its path),
 *   "module": module id (optional: its resources are listed only once that module is asked for or downloaded),
 *   "parent": the group unit it sits in (optional, default the world; false for a unit with no view, such as
 *   synchroListener or idleListener),
 *   "actions": {event: [action, ...]} (optional)}
 * action (target defaults to the unit or world whose event runs it; durations in seconds, default 0):
 *   {"action": "setProperty", "target", "name", "value"}  {"action": "callMethod", "target", "name", "args": []}
 *   {"action": "animate", "target", "properties": {name: value}, "duration"}
 *   {"action": "animateAll", "id", "animations": [{"target", "properties"}], "duration"}
 *   {"action": "killAnimate", "target"}  {"action": "goToView", "target": worldId}  {"action": "openUrl", "url"}
 *   {"action": "changeLanguage", "language"}
 * events: a unit's tap, doubletap, swipeleft, swiperight, swipeup, swipedown, touchdown, touchup are
 * registered with addEventListener; the Java side sends the others itself (creationCompleted, WORLD_LOADED,
 * WORLD_DISPLAYED, WORLD_UNLOADED, LANGUAGE_CHANGED, animate, animateAll, MARKER, OBJECT_END, ...) and
 * triggerFunction names it has no use for (layer, createStack, ...). An event whose first argument is a
 * string also runs the actions under "event:argument" (e.g. "MARKER:m1").
 */
(function () {
    var GESTURES = ['tap', 'doubletap', 'swipeleft', 'swiperight', 'swipeup', 'swipedown', 'touchdown', 'touchup'];
    var env = {};
    var project = null;
    var worlds = {};
    var worldOrder = [];
    var units = {};
    var unitOrder = [];
    var modules = [];
    var downloaded = [];
    var proxies = {};
    var pending = {};
    var txCount = 0;
    var language = null;

    function op(name, args) {
        return {functionName: name, args: args};
    }

    // Sends a batch through transaction; done runs on transactionCompleted.
    function run(ops, done) {
        var id = 'tx' + (++txCount);
        pending[id] = done;
        window.transaction(JSON.stringify(ops), id);
    }

    function graphic(target, properties) {
        var list = [], result = {};
        for (var name in properties) {
            list.push({property: name, value: properties[name]});
        }
        result[target] = list;
        return result;
    }

    function runAction(a, self) {
        var target = a.target || self;
        if (a.event === 'GotoviewActionEvent') {
            // The form the Java side sends to launchActions.
            window.goToView(a.params.targetUID);
        } else if (a.action === 'setProperty') {
            window.setProperty(target, a.name, JSON.stringify(a.value));
            if (a.name === 'hidden' && a.value === false) {
                // A unit that starts hidden is not opened with its world: shown, it is loaded.
                window.load(target);
            }
        } else if (a.action === 'callMethod') {
            window.callMethod(target, a.name, JSON.stringify(a.args || []));
        } else if (a.action === 'animate') {
            window.animate(target, target, JSON.stringify(graphic(target, a.properties)), a.duration || 0);
        } else if (a.action === 'animateAll') {
            var params = [];
            for (var i = 0; i < a.animations.length; i++) {
                var t = a.animations[i].target;
                params.push({animationUID: t, proxyId: t, graphicProperties: graphic(t, a.animations[i].properties)});
            }
            window.animateAll(a.id || self, JSON.stringify(params), a.duration || 0);
        } else if (a.action === 'killAnimate') {
            window.killAnimate(target);
        } else if (a.action === 'goToView') {
            window.goToView(target);
        } else if (a.action === 'openUrl') {
            window.openUrl(a.url);
        } else if (a.action === 'changeLanguage') {
            window.changeLanguage(a.language);
        }
    }

    function runActions(list, self) {
        for (var i = 0; list && i < list.length; i++) {
            runAction(list[i], self);
        }
    }

    // triggerFunction names the core handles itself; any other runs as an event.
    var functions = {
        launchActions: function (id, actions) {
            runActions(actions, id);
        },
        addDownloadedModuleIds: function (id, ids) {
            for (var i = 0; i < ids.length; i++) {
                if (downloaded.indexOf(ids[i]) < 0) {
                    downloaded.push(ids[i]);
                }
            }
        },
        removeDownloadedModuleIds: function (id, ids) {
            for (var i = 0; i < ids.length; i++) {
                var at = downloaded.indexOf(ids[i]);
                if (at >= 0) {
                    downloaded.splice(at, 1);
                }
            }
        }
    };

    window.main = function (host, dataHost, popeyeHost, folderId, width, height) {
        env = {host: host, dataHost: dataHost, popeyeHost: popeyeHost, folderId: folderId, width: width, height: height};
        return folderId;
    };

    window.core = {
        instantiate: function (canvas, options) {
            env.options = options;
            project = JSON.parse(String(window.getRawData()))[0];
            for (var i = 0; i < project.worlds.length; i++) {
                var world = project.worlds[i];
                worlds[world.id] = world;
                if (world.id !== 'back' && world.id !== 'master') {
                    worldOrder.push(world.id);
                }
                for (var j = 0; j < world.units.length; j++) {
                    var unit = world.units[j];
                    units[unit.id] = unit;
                    unitOrder.push(unit.id);
                    if (unit.module && modules.indexOf(unit.module) < 0) {
                        modules.push(unit.module);
                    }
                }
            }
            window.coreInstantiated();
        },

        initialize: function () {
            // Each world is a folder of its own in the pager.
            var worldIds = {};
            var screenInfos = [];
            for (var i = 0; i < worldOrder.length; i++) {
                worldIds[worldOrder[i]] = [worldOrder[i]];
                var world = worlds[worldOrder[i]];
                screenInfos.push({id: world.id, name: world.name || world.id, thumb: world.thumb});
            }
            var model = {
                projectMetrics: {width: env.width, height: env.height, left: 0, top: 0},
                viewFolderIds: worldOrder,
                worldIds: worldIds,
                screenInfos: screenInfos,
                backId: 'back',
                masterId: 'master',
                navigation: project.navigation === true
            };
            if (project.bgColor !== undefined) {
                model.bgColor = project.bgColor;
            }
            if (modules.length > 0) {
                model.moduleIds = [];
                for (var j = 0; j < modules.length; j++) {
                    model.moduleIds.push({id: modules[j]});
                }
            }
            window.coreInitialized(JSON.stringify(model));
        },

        // Creates the world's units inside the world view the Java side registered under id.
        createWorld: function (id) {
            var world = worlds[id];
            if (!world) {
                window.worldCreated(id);
                return id;
            }
            var childIds = [];
            for (var i = 0; i < world.units.length; i++) {
                childIds.push(world.units[i].id);
            }
            var ops = [op('createProxy', [id, {stype: 'TMWorld', flat_child_ids: childIds}])];
            for (var j = 0; j < world.units.length; j++) {
                var unit = world.units[j];
                var info = {stype: unit.stype, type: unit.type || 'unit', parent_ids: [id]};
                for (var key in unit.data) {
                    info[key] = unit.data[key];
                }
                ops.push(op('createProxy', [unit.id, info]));
                for (var name in unit.properties) {
                    ops.push(op('setProperty', [unit.id, name, unit.properties[name]]));
                }
                if (unit.parent !== false) {
                    var z = unit.properties && unit.properties.zindex !== undefined ? unit.properties.zindex : j;
                    ops.push(op('addProxy', [unit.parent || id, unit.id, z]));
                }
                for (var event in unit.actions) {
                    if (GESTURES.indexOf(event) >= 0) {
                        ops.push(op('addEventListener', [unit.id, event]));
                    }
                }
                ops.push(op('load', [unit.id]));
            }
            // Loaded last, the world opens its units (a group its children).
            ops.push(op('load', [id]));
            run(ops, function () {
                window.worldCreated(id);
            });
            return id;
        },

        clearWorld: function (id) {
            var world = worlds[id];
            var ops = [];
            for (var i = 0; world && i < world.units.length; i++) {
                ops.push(op('unload', [world.units[i].id]));
                ops.push(op('clear', [world.units[i].id]));
            }
            run(ops, function () {
                window.worldCleared(id);
            });
        },

        transactionCompleted: function (id) {
            var done = pending[id];
            delete pending[id];
            if (done) {
                done();
            }
        },

        triggerEvent: function (id, event, args) {
            var owner = units[id] || worlds[id];
            if (owner && owner.actions) {
                runActions(owner.actions[event], id);
                if (args && typeof args[0] === 'string') {
                    runActions(owner.actions[event + ':' + args[0]], id);
                }
            }
        },

        triggerFunction: function (id, name, args) {
            if (functions.hasOwnProperty(name)) {
                functions[name](id, args[0]);
            } else {
                window.core.triggerEvent(id, name, args);
            }
        },

        changeLanguage: function (lang) {
            language = lang;
        },

        registerViewProxy: function (id) {
            proxies[id] = true;
        },

        unregisterViewProxy: function (id) {
            delete proxies[id];
        },

        // {unitId: resources} for the units outside modules and those of the modules asked for
        // (or, without ids, of the modules downloaded), as a JSON string.
        getAllResourceUrls: function (ids) {
            var wanted = ids || downloaded, result = {};
            for (var i = 0; i < unitOrder.length; i++) {
                var unit = units[unitOrder[i]];
                if (unit.resources && unit.resources.length > 0 && (!unit.module || wanted.indexOf(unit.module) >= 0)) {
                    result[unit.id] = unit.resources;
                }
            }
            return JSON.stringify(result);
        }
    };

    window.windowLoaded();
})();
